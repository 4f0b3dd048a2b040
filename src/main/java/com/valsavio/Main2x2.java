package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/*
 * Second start screen. A user who is signed in (stored login reply) or who came in through a
 * social network (stored social id) goes straight on to the main pager; anyone else chooses
 * e-mail login, registration or sign-in through VK, Facebook or Twitter.
 */
public class Main2x2 extends Activity {

	private static final int REQUEST_VK = 2;
	private static final int REQUEST_FB = 3;
	private static final int REQUEST_TW = 44;

	private SharedPreferences mSettings;
	private CommonFunctions commonFunct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen is portrait only.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mSettings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		commonFunct = new CommonFunctions(this);
		// Returns before setContentView, so no buttons are set up for a user who is signed in.
		if (isSignedIn()) {
			goToMainScreen();
			return;
		}
		setContentView(R.layout.main_2x2);

		setButton(R.id.main2x2LoginEmail, new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Main2x2.this, Login2x2.class));
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		setButton(R.id.main2x2Registration, new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Main2x2.this, Registrations.class));
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		setButton(R.id.main2x2LoginVK, new View.OnClickListener() {
			public void onClick(View view) {
				socialLogin(LoginInVK.class, REQUEST_VK);
			}
		});
		setButton(R.id.main2x2LoginFB, new View.OnClickListener() {
			public void onClick(View view) {
				socialLogin(LoginInFB.class, REQUEST_FB);
			}
		});
		setButton(R.id.main2x2LoginTW, new View.OnClickListener() {
			public void onClick(View view) {
				socialLogin(LoginInTW.class, REQUEST_TW);
			}
		});
	}

	// Back here from a login that has succeeded (Login2x2 opens the pager itself): nothing left to do
	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from a finished login: closing this screen keeps Back from returning to it.
		if (isSignedIn())
			finish();
	}

	private boolean isSignedIn() {
		// Either a stored login reply or a stored social id counts as signed in.
		return !mSettings.getString("personalData", "").isEmpty()
				|| !mSettings.getString("social_id", "").isEmpty();
	}

	private void setButton(int id, View.OnClickListener listener) {
		Button button = (Button) findViewById(id);
		button.setTypeface(commonFunct.customTypeFace1);
		button.setOnClickListener(listener);
	}

	private void socialLogin(Class<?> network, int requestCode) {
		Intent intent = new Intent(this, network);
		// Tells the network screen to log in.
		intent.putExtra("typeRequest", "login");
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result leaves the user on this screen.
		if (resultCode != RESULT_OK || data == null)
			return;
		String userId = data.getStringExtra("user_id");
		if (userId == null || userId.isEmpty())
			return;
		String socialName;
		// The request code picks the network name. An unknown code stores nothing.
		switch (requestCode) {
		case REQUEST_VK:
			socialName = "vk";
			break;
		case REQUEST_FB:
			socialName = "fb";
			break;
		case REQUEST_TW:
			socialName = "tw";
			break;
		default:
			return;
		}
		// The server's parameter names; TieAccountFrag sends them when the guest ties an e-mail account
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("social_name", socialName);
		editor.putString("social_id", userId);
		// apply writes to disk later, but the new values can be read at once, so isSignedIn in
		// onRestart already sees them.
		editor.apply();
		goToMainScreen();
	}

	private void goToMainScreen() {
		commonFunct.GoToScreenSliderPage(this, "left", "mainScreen", 3, 2);
	}
}
