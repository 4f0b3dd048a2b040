package com.valsavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import interfaces.AsyncTaskAnswer;
import interfaces.DialogClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Most methods cast mContext to Activity, and the dialog helpers cast it to FragmentActivity, so
 * the context passed in must be such an activity.
 */
public class CommonFunctions extends Fragment implements DialogClickListener {
	
	private Context mContext;
	private SharedPreferences mSettings;
	public Typeface customTypeFace1;		// For taunts
	public Typeface customTypeFace2;		// For titles & etc
	/*
	 * Constructor
	 * take Context
	 * cache custom TypeFaces
	 */
	CommonFunctions(Context context){
		mContext = context;
		// Both fonts are read from assets on every construction, and each SimpleDialogFragment
		// builds another instance.
		customTypeFace1 = Typeface.createFromAsset(mContext.getAssets(), "FolioCon-Bol.otf");
		customTypeFace2 = Typeface.createFromAsset(mContext.getAssets(), "PTS55FW.ttf");
			
	}

	/*
	 * Return true if device is connected to internet, false if device does not have an internet connection
	 */
	public boolean isConnectingToInternet(){
	    ConnectivityManager connectivity = 
	                         (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	          // A missing connectivity service is reported as offline.
	          if (connectivity != null) 
	          {
	              // Any interface in the CONNECTED state counts; this does not prove the server is
	              // reachable.
	              NetworkInfo[] info = connectivity.getAllNetworkInfo();
	              if (info != null) 
	                  for (int i = 0; i < info.length; i++) 
	                      if (info[i].getState() == NetworkInfo.State.CONNECTED)
	                      {
	                          return true;
	                      }

	          }
	          return false;
	}
	
	/* 
	 * Count down timer
	 * Receive time to start, receive textview to set time to remaining time to textView
	 */
	public void countDownTimer(long timeDiff, final TextView textView) {
        // With zero or negative time no timer starts, so onFinish never runs and no navigation
        // happens.
        if (timeDiff > 0) {
            new CountDownTimer(timeDiff, 1000) {

                public void onTick(long millisUntilFinished) {
                    // For example, 3,725,000 ms gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s,
                    // shown as "01:02:05". Hours do not wrap at 24.
                    String hms = String.format("%02d:%02d:%02d",
                    		TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    		TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                    		- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    		TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                    		- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    textView.setText(hms);
                }

                // Both casts need mContext to be an Activity. Any failure, including a
                // ClassCastException, is caught and only logged.
                public void onFinish() {
					try {
						// Finish current screen
						((Activity) mContext).finish(); 
						GoToScreenSliderPage((Activity) mContext, "left",
								"mainScreen",3,2);
					} catch (Throwable e) {
						e.printStackTrace();
					}
                }
            }.start();
        }
	}
	
	/* 
	 * Finish current activity and go to slider screen with specific menu item selected
	 * receive Activity context, direction for slide, name of screen, total number of pages, menu item for selection
	 */
	public void GoToScreenSliderPage(Activity activity, String direction,
			String page, int pageNum, int currItem) {
		// The receiving screen reads the extras by these key names, so the keys must stay the same
		// on both sides.
		Intent intent = new Intent(activity,
				FirstScreenSlidePagerActivity.class);
		// Sending other data to next page
		Bundle b = new Bundle();
		b.putString("Screen", page);
		b.putInt("num_pages", pageNum);
		b.putInt("CurrentItem", currItem);
		intent.putExtras(b);

		activity.startActivity(intent);
		activity.finish();
		// Any direction other than "right" or "left" keeps the default transition. A null
		// direction throws here, after the activity has already been started and finished.
		if (direction.equals("right"))
			activity.overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		else if (direction.equals("left"))
			activity.overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
	}

	/*
	 * put a parameter in shared preference
	 * receive the pref and the tag to store as true in ShPref
	 */
	public void saveInShared(SharedPreferences mPref, String tag) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(tag, true);
		// Only ever stores true. apply() writes to disk in the background.
		editor.apply();
	}
	
	/*
	 * Decode image from file, rotated by its EXIF orientation
	 * receive file path of image, and image quality (0,100)
	 */
	public Bitmap getImageFromResourse(String url, int quality){
		// Decodes at full resolution, so large photos cost full memory before rotation and
		// recompression.
		Bitmap bmp = BitmapFactory.decodeFile(url);
		if (bmp == null)	// no such file, or not an image
			return null;
		int orientation = ExifInterface.ORIENTATION_NORMAL;

		// If EXIF cannot be read, the orientation stays NORMAL and the image is not rotated.
		try {
		    ExifInterface exif = new ExifInterface(url);
		    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
		    e.printStackTrace();
		}

		Matrix matrix = new Matrix();
		// Flipped and transposed EXIF orientations fall to default and are left unrotated.
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
		    matrix.postRotate(0);
		    break;
		case ExifInterface.ORIENTATION_ROTATE_90:
		    matrix.postRotate(90);
		    break;
		case ExifInterface.ORIENTATION_ROTATE_180:
		    matrix.postRotate(180);
		    break;
		case ExifInterface.ORIENTATION_ROTATE_270:
		    matrix.postRotate(270);
		    break;
		default:
		    break;
		}
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The JPEG round trip applies the quality loss (0 to 100) to the returned bitmap and drops
		// any alpha.
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		byte[] byteArray = stream.toByteArray();
		bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		return bmp;
	}
	
	/*
	 * return string from app recource file by ID given
	 * receive resource ID
	 */
	public String GetStringFromResources(int ID){
		return mContext.getResources().getString(ID);
	}
	/*
	 * return string message with rating
	 * receive rating
	 */
	public String BuildScoreMessage(int rating){
		String answer;
		// For rating 7 this gives "<scoreYouGotInAlert> 7 <scoreInAlert>", with single spaces
		// between the parts.
		answer = GetStringFromResources(R.string.scoreYouGotInAlert)+" "+ rating +" "+GetStringFromResources(R.string.scoreInAlert);
		return answer;
	}
	/*
	 * show dialog window for No internet
	 */
	public void causeNoInternetDialog(){
		// Needs a FragmentActivity context; the dialog is shown under the tag "dialog".
		FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
	    MyDialogFragment myDialog= new MyDialogFragment();
	    myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), mContext.getString(R.string.noInternetPhrase),3);
	    myDialog.setStyleBlack();
	    myDialog.show(ft, "dialog");
	}
	
	/*
	 * return view relative to the main and parents left
	 * receive view, and add the left of itself to the parent layout left
	 */
	public int getRelativeLeft(View myView) {
	    // Sums offsets up to the child of the root view, so the root's own position is excluded.
	    // Calling this on the root view itself walks past it and fails on the cast.
	    if (myView.getParent() == myView.getRootView())
	        return myView.getLeft();
	    else
	        return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}
	
	/*
	 * return view relative to the main and parents top
	 * receive view, and add the top of itself to the parent layout top
	 */
	public int getRelativeTop(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	}
	
	/*
	 * return view relative to the main and parents X
	 * receive view, and add the X of itself to the parent layout X
	 */
	public float getRelativeX(View myView) {
	    // Unlike getLeft/getTop, getX/getY include each view's translation.
	    if (myView.getParent() == myView.getRootView())
	        return myView.getX();
	    else
	        return myView.getX() + getRelativeX((View) myView.getParent());
	}
	
	/*
	 * return view relative to the main and parents Y
	 * receive view, and add the Y of itself to the parent layout Y
	 */
	public float getRelativeY(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getY();
	    else
	        return myView.getY() + getRelativeY((View) myView.getParent());
	}
	
/*_____________________________________________________________________________________________________
      ===========================  Dialog Window   ============================
_______________________________________________________________________________________________________*/
	


	public class SimpleDialogFragment extends DialogFragment {
		/*
		 * Holds: title - message - background color - text color - title color
		 * 'call back' is to set the DialogClickListener interface to get call back from dialog dismiss
		 */
		private DisplayMetrics metricsB; 
        private int dialogWidth; 
        private int span; 
        private Display display;
		/**
		 * Field initialisers run before the fragment is attached, so getActivity() returns null
		 * here; onCreate covers that.
		 */
		private Context context = getActivity();
		/**
		 * Empty title and message are replaced with R.string.failInAlert in onCreate.
		 */
		private String titleText = "";
		private String textColor;
		private String titleColor;
		private String backgroundColor;
		private String message = "";
		private String mColor = "yellow";
		private CommonFunctions commonFunct;
        private String dialogStyle;
        private DialogClickListener callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Setting style
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
            if (context == null)	// setDialogParameters was not called: the host activity
            	context = getActivity();
            // This always replaces any instance set by setDialogParameters.
            commonFunct = new CommonFunctions(context);
            if (titleText.equals(""))
            	titleText = getString(R.string.failInAlert);
            if (message.equals(""))
            	message = getString(R.string.failInAlert);
            // Measure screen for dialog width
            metricsB = new DisplayMetrics();
            // The context must be an Activity to reach its window manager.
            display = ((Activity) context).getWindowManager().getDefaultDisplay();
            display.getMetrics(metricsB);
            span = getResources().getDimensionPixelOffset(R.dimen.span_size_in_badges_frag);
            // For example, a 1080 px wide screen gives 1080 * 5 / 7 = 771 px (integer division).
            dialogWidth = metricsB.widthPixels*5/7;
        }
        /*
    	 * Set the parameters for dialog
    	 * Receive:	Context - title - Message - Style
    	 */
        public void setDialogParameters(Context mContext,String title,String message,String dialogStyle){
        	context = mContext;
        	this.message = message;
        	this.titleText = title;
        	this.dialogStyle = dialogStyle;
        	commonFunct = new CommonFunctions(mContext);
        }

	}

	/*
	 * when dialog close callback to the class who call for it ( as listenner )
	 */
	public void DialogType1Dismiss() {
	}

	/**
	 * Dialog dismiss callbacks do nothing here.
	 */
	public void DialogType2Dismiss() {
	}
	
	/*
	 * Clear user data, finish current activity and go to 2x2Main
	 * Receive: activity context
	 */
	public void goToMain2x2(Activity mActivity){
        // Prefs are read through mContext, not mActivity. "mysettings" is the file FirstMain2x2
        // reads, so removing "personalData" sends the next launch to FirstSlider.
        mSettings = ((Activity) mContext).getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.remove("email");
		editor.remove("paxx");
		editor.remove("personalData");
		editor.remove("session_id");
		editor.remove("social_name");
		editor.remove("social_id");
		editor.remove("resivedBadges");
		editor.remove("wasCheckAchive");
		editor.remove("achievements");
		editor.remove("userPurchase");
		editor.remove("level_pong");
		editor.remove("photoEditorInCenter");
		editor.remove("arIconInCenter");
		editor.remove("gamePongIconInCenter");
		// apply() updates the in-memory prefs at once, so the next screen already sees the removed
		// keys.
		editor.apply();
		mActivity.startActivity(new Intent(mActivity, Main2x2.class));
		mActivity.finish();	
	}
	
	/*
	 * Show the title bar's text and a back button that closes the screen
	 * Receive: activity holding the title bar, title string id
	 */
	public void setTitleWithBack(final Activity activity, int titleId) {
		// The activity layout must contain TextInTitle and LeftButtonInTitle, or these calls
		// throw.
		TextView title = (TextView) activity.findViewById(R.id.TextInTitle);
		title.setTypeface(customTypeFace1);
		title.setText(activity.getString(titleId));
		title.setVisibility(View.VISIBLE);
		ImageView backBtn = (ImageView) activity.findViewById(R.id.LeftButtonInTitle);
		backBtn.setBackgroundResource(R.drawable.backbutton);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}
	
	/*
	 * hide keyboard if was opened
	 * Receive: activity context
	 */
	public void hideKeyboard(Activity mActivity){
		InputMethodManager inputManager = (InputMethodManager)
		          mActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 

		    // With no focused view there is no window token, so nothing is hidden.
		    View focus = mActivity.getCurrentFocus();
		    if (focus == null)
		        return;
		    inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 
		                                               InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/*
	 * Run a common async task 
	 * Receive: AsyncTaskAnswer - request connection type - url for server - optioal paremeters for URLParams (must be in 2 for key and value)
	 */
	public void commonAsyncTask(AsyncTaskAnswer ans , String... parametes){
		// parametes[0] is "GET" or "POST", [1] is the URL, and the rest are key/value pairs. For
		// example, ("POST", url, "id", "5") sends one pair id=5. An odd number of extra values
		// throws on i+1; fewer than two values throws here.
		CommonAsyncTask mAsync = new CommonAsyncTask(ans,parametes[0]);
		for ( int i = 2 ; i < parametes.length ; i = i+2 )
			mAsync.setParametr(new BasicNameValuePair(parametes[i], parametes[i+1]));
		mAsync.execute(parametes[1]);
	}
	
	/*
	 * AsyncTask for common AsyncTask
	 */
	private class CommonAsyncTask extends AsyncTask<String, String, String> {

		private List<NameValuePair> userParams;
		private ParseJson parseJson;
		private AsyncTaskAnswer asyncTaskAnswer;
		/**
		 * Any request type other than "GET" or "POST" sends nothing and yields an empty answer.
		 */
		private String requestType = "";
		
		public CommonAsyncTask(AsyncTaskAnswer ans , String Type){
			userParams = new ArrayList<NameValuePair>();
			asyncTaskAnswer = ans;
			requestType = Type;
		}
		/*
		 * set params list 
		 * Receive: pair of values
		 */
		public void setParametr(BasicNameValuePair param){
			userParams.add(param);
		}
		
		@Override
		public void onPreExecute() {
			// Created on the UI thread before doInBackground uses it.
			parseJson = new ParseJson();
		}
		
		@Override
		protected String doInBackground(String... args) {
			JSONObject json = null;
			if (requestType.equals("GET"))
				json = parseJson.makeHttpRequest(args[0], userParams);
			else if (requestType.equals("POST"))
				json = parseJson.makePostRequest(args[0], userParams);
			
			// A null response or an unknown type reaches the callback as "", so callers must treat
			// "" as failure.
			return (json == null ? "":json.toString());
		}

		@Override
		public void onPostExecute(final String answer) {
			// Runs on the UI thread.
			asyncTaskAnswer.asyncTaskAnswer(answer);
		}
	}
/*_____________________________________________________________________________________________________
	===========================  My classes functions  ============================
_______________________________________________________________________________________________________*/
	
	
	/*
	 * Show fail message
	 */
	public void errorDialog(){
		FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
	    MyDialogFragment myDialog= new MyDialogFragment();
	    myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), mContext.getString(R.string.ifErrorInAlert),3);
	    myDialog.setStyleBlack();
	    myDialog.show(ft, "dialog");
	}

	/*
	 * Add view in scroll
	 * Receive: scrollview to add into - new View - layoutwidth
	 */
	public void addViewInScrollView(LinearLayout scrollView, View v, int layoutWidth){
		try {
			// The wrapper copies v's id, so a lookup by that id from the scroll view can find the
			// wrapper rather than v.
			LinearLayout newLayout = new LinearLayout(mContext);
			LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			newParams.width = layoutWidth;
			newLayout.setLayoutParams(newParams);
			newLayout.setGravity(Gravity.CENTER);
			newLayout.setId(v.getId());
			// v must not already have a parent; the resulting exception is caught and only logged.
			newLayout.addView(v);
			// Index 0 puts the newest item at the top.
			scrollView.addView(newLayout,0);
		} catch (Throwable e) { // OutOfMemory , Null 
			e.printStackTrace();
		}
	}
	
	/*
	 * Delete view in scrollView
	 */
	public void deleteViewInScrollView(LinearLayout scrollView, View v){
		try {
			// Expects v inside a wrapper made by addViewInScrollView; any failure is silently
			// ignored.
			LinearLayout perent = (LinearLayout)v.getParent();
			perent.removeView(v);
			scrollView.removeView(perent);
		} catch (Throwable e) { // OutOfMemory , Null 
		}
	}

	/*
	 * Send view and discription for it and return the new layout to place into scroll view
	 * Receive view and description
	 * Return new layout, or null on failure
	 */
	public View layoutWrapper(View v, String discription){
		// Returns null on any failure, so callers must check.
		LinearLayout layout = null;
		try {
			layout = new LinearLayout(mContext);
			LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			TextView dis = new TextView(mContext);
			// The size is given in pixels because getDimension has already scaled it.
			dis.setTextSize(TypedValue.COMPLEX_UNIT_PX, ( (Activity) mContext).getResources().getDimension(R.dimen.discription_text_size));
			dis.setText(discription);
			dis.setTypeface(customTypeFace1);
			// Padding is in raw pixels, not dp.
			dis.setPadding(0, 5, 0, 5);
			layout.addView(v);
			layout.addView(dis);
			layout.setLayoutParams(newParams);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
		} catch (Throwable e) { // OutOfMemory , Null 
			layout = null;
		}
		return layout;
	}
	
	/*
	 * Create button icon
	 * Receive ImageView - normal icon resource - pressed icon resource
	 * change the button to the new icons for push and normal
	 */
	public void changeButtonIcon(ImageView BTN , int normalRes , int pressedRes){
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, ((Activity) mContext).getResources().getDrawable(pressedRes));
		// StateListDrawable uses the first matching state, and the empty set matches everything,
		// so it must stay last.
		states.addState(new int[] {}, ((Activity) mContext).getResources().getDrawable(normalRes));
		BTN.setImageDrawable(states);
	}

	/*
	 * Get image from resource in device
	 * Open a dialog to open camera or select 
	 */
	public void selectImage() {

	// Item order must match the switch cases: 0 camera, 1 gallery, 2 cancel.
	final CharSequence[] items = { mContext.getString(R.string.makePhoto), mContext.getString(R.string.getPhotoFromResource),
									mContext.getString(R.string.CANCEL)};

	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	builder.setTitle(mContext.getString(R.string.getPhotoTitleInAlert));
	builder.setItems(items, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int item) {

	        switch (item) {
	        case 0: {
	            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            // The camera writes photo.jpg to the external storage root. Request code 1 tells
	            // the activity's result handler it came from the camera.
	            intent.putExtra(MediaStore.EXTRA_OUTPUT,
	            		Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "photo.jpg")));
	            ((Activity)mContext).startActivityForResult(intent, 1);
	            break;
	        }
	        case 1: {
	        	Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        	intent.setType("image/*");
	        	((Activity)mContext).startActivityForResult(Intent.createChooser(intent,"Select File"),4);
	        	break;
	        }
	        case 2:
	        	 dialog.dismiss();
	        	 break;
	        default:
	        	 break;
	        }
	    }
	});
	builder.show();
	}
}
