package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/*
 * First activity appear when application launch
 * responsible for show logo and decide if go to the slider or to the second initial screen
 */
public class FirstMain2x2 extends Activity {

	private SharedPreferences mSettings;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2x2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// An empty or missing "personalData" means no saved sign-in. goToMain2x2 removes this key
		// on logout.
		mSettings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		// Check if user already signed in the past with his details
		if (mSettings.getString("personalData", "")
				.equals("")) 	// not found - go to the Slider
			startActivity(new Intent(this, FirstSlider.class)); 
		else  // already signed in , go to second initial screen
			startActivity(new Intent(this, Main2x2.class)); 
		
		// Finishing keeps this launcher screen out of the back stack.
		finish();
	}
}
