/*
 * Full-screen activity that plays one video by embedding it in a WebView. It extracts the src URL
 * from the "frame_rt" extra, wraps it in a minimal HTML page holding a full-size iframe, and loads
 * that page with JavaScript enabled. When recreated with saved state, it restores the WebView
 * state instead of rebuilding the page. The title bar is hidden in landscape and shown in
 * portrait, and the WebView is paused on back and in onPause.
 */
package com.valsavio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VideoElementActivity extends Activity {
	
	private static final String mTag = "VideoElementActivity";
	private Activity mActivity;
    private Context mContext;
	
	private final DisplayMetrics mMetrics = new DisplayMetrics();
	private Display display; 	
	private String videoURL = "";
	private String frame_rt = "";
	private WebChromeClient mClient = new WebChromeClient(); 
	private WebView webView = null;
	private ImageView backBtn;

    private CommonFunctions commonFunct;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedIsntanceState) {
		// The window flags and the no-title feature are set before super.onCreate and
		// setContentView, because requestWindowFeature must be called before content is set.
		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedIsntanceState);
		setContentView(R.layout.video_activity);
		// get URL for video
		Bundle bundle = getIntent().getExtras();
		// Missing extras leave the fields as empty strings.
		if(bundle.containsKey("videoURL")) videoURL = bundle.getString("videoURL");
		if(bundle.containsKey("frame_rt")) frame_rt = bundle.getString("frame_rt");
		mActivity = this;
        mContext = this;
        commonFunct = new CommonFunctions(mContext);
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mMetrics);			
		int videoHeight = mMetrics.heightPixels/2;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		// Title
        TextView title = (TextView) findViewById(R.id.TextInTitle);
        title.setTypeface(commonFunct.customTypeFace1);
        title.setText(getString(R.string.videoTitle));
        title.setVisibility(View.VISIBLE);
        backBtn = (ImageView) findViewById(R.id.LeftButtonInTitle);
        backBtn.setBackgroundResource(R.drawable.backbutton);
        backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Go back
				onBackPressed();
			}
		});
		// With saved state, the WebView's saved state is restored and showVideo is not called.
		if(savedIsntanceState != null) {
			webView = (WebView) findViewById(R.id.webView);
			webView.restoreState(savedIsntanceState);
		} else {
			showVideo(videoHeight);
		}		
	}
	/**
	 * Hides the title bar in landscape so the video gets the whole screen and shows it again in
	 * portrait. Any other orientation only logs an error.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		LinearLayout topTitleLayout = (LinearLayout)findViewById(R.id.top_title_layout);
        // Checks the orientation of the screen
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	topTitleLayout.setVisibility(View.GONE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	topTitleLayout.setVisibility(View.VISIBLE);
        } else {
        	Log.e(mTag, "strange orientation!");
        }
	}
	
	private void showVideo(int height) {
		// For frame_rt <iframe src="X" ...>, srcStart lands just past the five characters of src="
		// and srcEnd at the next quote, so videoPath is X.
		int srcStart = frame_rt.indexOf("src=\"")+5;
		int srcEnd = frame_rt.indexOf("\"", srcStart);
		String videoPath = frame_rt.substring(srcStart,srcEnd);
		String iframe = "<!DOCTYPE HTML> <html style=\"border:0; margin:0px; padding:0px; height:100%; width:100%;\"> <head></head> <body style=\"border:0; margin:0px; padding:0px; height:100%; width:100%;\"> <iframe style=\"height:100%;width:100%;\" src=\"" + videoPath + "\" framespacing=\"0\" frameborder=\"0\" scrolling=\"no\"></iframe> </body> </html> ";	
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The page is loaded with a base URL so it has an origin; the mime type, encoding and
		// history URL are empty.
		webView.loadDataWithBaseURL("http://tvchannel.example", iframe, "", "", "");
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
		// The WebView is paused before finish so playback stops when leaving by back.
		if(webView != null) webView.onPause();
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(webView != null) webView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the WebView state lets onCreate restore the page instead of rebuilding it.
		if(webView != null) webView.saveState(outState);
	}

}
