/*
 * Runs a portrait-only login screen. onCreate reads the display metrics, sizes and styles the
 * inputs and title bar, and wires navigation to registration and password recovery. The submit
 * button first checks connectivity. When online, it disables the button, shows the loader overlay
 * and hands the entered email and password, along with the button and loader, to a TryLoggingIn2x2
 * task that runs against the login endpoint. When offline, it shows a no-internet dialog instead.
 * Back navigation finishes the activity with a slide-right transition.
 */
package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

public class Login2x2 extends FragmentActivity {
	Context mContext;
	private CommonFunctions commonFunct;
	private DisplayMetrics mMetrics;
	private RelativeLayout loader;
	private Display display;
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_in_2x2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps the soft keyboard closed when the screen opens, until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mContext = this;
		commonFunct = new CommonFunctions(mContext);
		mMetrics = new DisplayMetrics();
		display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		// The metrics filled here set the logo width and the input widths further down.
		display.getMetrics(mMetrics);
		
		loader = (RelativeLayout)findViewById(R.id.LoaderInLogin2x2);
		
		commonFunct = new CommonFunctions(mContext);
		// This must come after commonFunct and mMetrics are set, since it reads the typeface from
		// one and the screen width from the other.
		doCusromTypeFace();
		
		ImageButton regisIn2x2 = (ImageButton) findViewById(R.id.GoToRegFromLogin2x2);
		regisIn2x2.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Login2x2.this, Registrations.class));
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});

		ImageView forgotPasswordImageView = (ImageView)findViewById(R.id.forgotPasswordImageView);
		forgotPasswordImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Login2x2.this, ForgotPassword.class));
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		ImageButton loginReadyToSend = (ImageButton) findViewById(R.id.LoginReadyToSend);
		loginReadyToSend.setOnClickListener(new OnClickListener() {
			public void onClick(View button) {
				if(commonFunct.isConnectingToInternet()) {
					// Disabling the button before the request starts keeps repeated taps from
					// launching a second login while the loader is showing.
					doLoad(button);
					TextView loderRow = (TextView)findViewById(R.id.loaderRowLogin2x2);
					loderRow.setTypeface(commonFunct.customTypeFace1);

					String eMail = ((EditText) findViewById(R.id.editEmailInLogin)).getText().toString();
					String password = ((EditText) findViewById(R.id.editPassInLogin)).getText().toString();
					TryLoggingIn2x2 tryLoggingIn2x2 = new TryLoggingIn2x2();
					// The credentials go to the task twice: through init, and as the "email" and
					// "password" request parameters. The button and loader are handed over as
					// well.
					tryLoggingIn2x2.init(mContext, eMail, password);
					tryLoggingIn2x2.setViewButton(button);
					tryLoggingIn2x2.setLoader(loader);
					tryLoggingIn2x2.setParametr(new BasicNameValuePair("email", eMail));
					tryLoggingIn2x2.setParametr(new BasicNameValuePair("password", password));
					tryLoggingIn2x2.execute("https://tvchannel.example/api/v2/auth/login/");

				} else {
					FragmentManager fm = getSupportFragmentManager();
					MyDialogFragment myDialog = new MyDialogFragment();
					myDialog.setDialogParameters(mContext, getString(R.string.failInAlert), getString(R.string.noInternetPhrase), 3);
					myDialog.setStyleBlack();
					myDialog.show(fm, "dialog");
					button.setClickable(true);
				}
			}
		});

		LinearLayout titleBackground = (LinearLayout)findViewById(R.id.TitleBackground);
		// Paints the shared title bar white behind the black logo.
		titleBackground.setBackgroundColor(Color.parseColor("#FFFFFF"));
		ImageView centralViewInTitle = (ImageView)findViewById(R.id.CentralViewInTitle);
		centralViewInTitle.setVisibility(View.VISIBLE);
		// The logo takes a quarter of the screen width, for example 270 px on a 1080 px wide
		// display.
		centralViewInTitle.getLayoutParams().width = mMetrics.widthPixels / 4;
		centralViewInTitle.setImageResource(R.drawable.logoblack);
		ImageView leftButtonInTitle = (ImageView)findViewById(R.id.LeftButtonInTitle);
		leftButtonInTitle.setVisibility(View.VISIBLE);
		leftButtonInTitle.setBackgroundResource(R.drawable.backbutton);
		leftButtonInTitle.setOnClickListener(new OnClickListener() {		
			public void onClick(View view) {
				// Routes the title back arrow through onBackPressed so it gets the same
				// slide-right exit as the system back key.
				onBackPressed();
			}
		});
	}

	private void doLoad(View button) {
		button.setClickable(false);
		loader.setVisibility(View.VISIBLE);
		commonFunct.hideKeyboard(this);
	}

	@Override
	public void onBackPressed () {
		// finish followed by a slide-right transition reverses the slide-left used when entering
		// the other screens.
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	private void doCusromTypeFace() {
		TextView descriptionInLogin = (TextView) findViewById(R.id.enterPlaeseInLonin);
		EditText editNik = (EditText) findViewById(R.id.editEmailInLogin);
		EditText editPass = (EditText) findViewById(R.id.editPassInLogin);
		
		descriptionInLogin.setTypeface(commonFunct.customTypeFace1);
		editNik.setTypeface(commonFunct.customTypeFace1);
		editPass.setTypeface(commonFunct.customTypeFace1);
		
		// Each input is half the screen width, for example 540 px on a 1080 px wide display.
		int editViewWidth = mMetrics.widthPixels/2;
		editNik.getLayoutParams().width = editViewWidth;
		editPass.getLayoutParams().width = editViewWidth;
	}
}
