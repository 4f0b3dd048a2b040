/*
 * Performs a login request off the main thread and acts on the JSON reply on the UI thread. The
 * caller creates it, calls init with an Activity context, adds request parameters with setParametr
 * and may supply the button and progress view, then executes it with the address as the first
 * argument. A status of 200 stores the reply and its session id in private preferences and moves
 * to the main screen. Any other status shows a dialog with a localized message, and a reply that
 * cannot be parsed shows a generic error.
 */
package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TryLoggingIn2x2  extends AsyncTask<String, String, String>{
	private Context mContext;
    private ParseJson parseJson;
    private String paxx;
    private String email;
    private List<NameValuePair> userParams;
    public boolean isLogin2x2;
    private Display display ;
    private DisplayMetrics metricsB;
    private View button;
    private View loader;
    private CommonFunctions commonFunct;

    /**
     * With these defaults, no button or loader is touched until the setters supply them.
     */
    public TryLoggingIn2x2(){
	  userParams = new ArrayList<NameValuePair>();
	  isLogin2x2 = true;
	  button = null;
	  loader = null;
    }

    public void init(Context context, String mail, String p)
    {
    	mContext = context;
    	commonFunct = new CommonFunctions(mContext);
  	  	paxx = p;
	  	email = mail;
	    metricsB = new DisplayMetrics();
		// The context must be an Activity here, and a FragmentActivity for the failure dialog.
		display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		display.getMetrics(metricsB);
    }
     

    @Override
    public void onPreExecute() {
 	  parseJson = new ParseJson();
    }
    

    public void setParametr(BasicNameValuePair param){
    	userParams.add(param);
    }
    
    public void setViewButton(View v){
    	button = v;
    }
    
    public void setLoader(View v){
    	loader = v;
    }
    
    @Override
    protected String doInBackground(String... strings) {
       JSONObject json = parseJson.makeHttpRequest(strings[0], userParams);
       // A null result becomes an empty string, which fails to parse in onPostExecute and takes
       // the error-dialog path.
       return (json == null)   ? ""   : json.toString();
    }

    @Override
    public void onPostExecute(String answer) {
       try {
           // If parsing fails, the catch below makes the button clickable again, hides the loader
           // and shows the error dialog.
           JSONObject respns = new JSONObject(answer); 
           int status = respns.getInt("status");
           // The button and loader are restored before branching, so both outcomes leave the form
           // usable.
           if (button != null)  button.setClickable(true);
           if (loader != null)  loader.setVisibility(View.GONE);
      	    switch (status)
      		{
      		  case 200:
                  //PREFERENCES PREPARE
                  SharedPreferences mSettings = mContext.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                  SharedPreferences.Editor editor = mSettings.edit();
      		      editor.putString("personalData", answer );
                  // A missing response.data.session_id throws here before apply, so nothing is
                  // saved and the catch shows the generic error.
                  editor.putString("session_id", respns.getJSONObject("response").getJSONObject("data").getString("session_id"));
           		  // The stored email and paxx entries are removed once a session exists.
           		  editor.remove("email");
           		  editor.remove("paxx");
                  editor.apply();
                  commonFunct.GoToScreenSliderPage((Activity) mContext, "", "mainScreen", 3, 2);
      			  
      		 break;
      		  default:
      		 String message = respns.getJSONObject("response").getString("messages");
      		 // The checks run in order and each may overwrite the message, so a later match wins;
      		 // unmatched server text is shown as is.
      		 if  (message.contains("\"The e-mail is not valid.\""))  message = mContext.getString(R.string.you_entered_wrong_address);
      		 if  (message.contains("The password is required."))  message = mContext.getString(R.string.you_entered_wrong_pass);
      		 if  (message.contains("unable to authenticate"))  message = mContext.getString(R.string.you_entered_wrong_pass);
      		 if  (message.contains("Wrong Login or Email"))  message = mContext.getString(R.string.you_entered_wrong_login_or_pass);
      		 FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
              MyDialogFragment myDialog = new MyDialogFragment();
              myDialog.setDialogParameters(mContext, mContext.getString(R.string.failInAlert), message, 3);
              myDialog.setStyleBlack();
              myDialog.show(fm, "dialog");
      		 break;
      		} 
       } catch (JSONException e) {
           e.printStackTrace();
           if (button != null)  button.setClickable(true);
           if (loader != null)  loader.setVisibility(View.GONE);
           commonFunct.errorDialog();
       }
   }
}
