/*
 * Runs the sign-up screen: onCreate sizes the views, sets fonts and keeps the ready button
 * disabled until all four text fields hold text. A tap checks the password length and the network,
 * shows the loader and starts TryRegisterIn2x2, which posts email, password, name and nickname to
 * the registration endpoint. On status 201 that task hands the same email, password, button and
 * loader to TryLoggingIn2x2; on any other status it shows the server message and restores the
 * button. An image returned to onActivityResult is kept as photo.jpg in external storage, flagged
 * as newPhoto in the mysettings preferences and drawn into the round logo.
 */
package com.valsavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Registrations extends FragmentActivity {

	private Context mContext;
	/**
	 * Loader overlay: doLoad shows it and a failed registration hides it; after a successful
	 * registration it is passed to the login task while still visible.
	 */
	private RelativeLayout loader;
	private Activity curActivity;
	/**
	 * Preferences file mysettings; onActivityResult writes newPhoto=yes here.
	 */
	private SharedPreferences mSettings;
	/**
	 * Read once in onCreate; every size set below is a fraction of widthPixels.
	 */
	private DisplayMetrics mMetrics;
	private AQuery aq;
	private Display display;
	private CommonFunctions commonFunct;
	/**
	 * The four fields are bound in doCustomTypeface and read by each field's watcher and by the
	 * ready button's click handler, so that method must run before either can fire.
	 */
	private EditText editName;
	private EditText editNik;
	private EditText editEmail;
	private EditText editPass;
	/**
	 * Square logo sized in changeElemSizeAndLocation; onActivityResult draws the saved photo into
	 * it.
	 */
	private CircularImageView regLogo;
	private ImageView regReadyButton;
	private PersonalData userInfo;

	/**
	 * Order matters: the metrics and commonFunct must exist before doCustomTypeface and
	 * changeElemSizeAndLocation size views and set fonts. The fields must also be bound before the
	 * ready button's listener can read them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_screen);

		// Общие данные
		curActivity = this;
		mContext = this;
		userInfo = new PersonalData(mContext);

		aq = new AQuery(mContext);
		mSettings = mContext.getSharedPreferences("mysettings",
				Context.MODE_PRIVATE);

		mMetrics = new DisplayMetrics();
		display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		display.getMetrics(mMetrics);
		commonFunct = new CommonFunctions(mContext); // все общие функции
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		loader = (RelativeLayout) findViewById(R.id.LoaderInRegistr);
		
		// Keeps the soft keyboard closed when the screen opens, so it does not cover the form.
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Модификация всех шрифтов и текстов
		doCustomTypeface();
		addSRulestring();
		changeElemSizeAndLocation();
		

		regReadyButton = (ImageView)findViewById(R.id.regReadyButt);

		// Starts locked because every field is empty; the watchers added in customizationEditText
		// unlock it.
		regReadyButtonLock(true);

		regReadyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Six characters is the minimum: "abc12" (5) only shows a dialog and sends
				// nothing, while "abc123" goes on. The button stays clickable on this path.
				if (editPass.getText().toString().length() < 6) {
					FragmentManager fm = getSupportFragmentManager();
					MyDialogFragment myDialog = new MyDialogFragment();
					myDialog.setDialogParameters(mContext,
							getString(R.string.failInAlert),
							getString(R.string.shortPassword), 3);
					myDialog.setStyleBlack();
					myDialog.show(fm, "dialog");
				} else if (commonFunct.isConnectingToInternet()) {
					// Makes the button unclickable and shows the loader before the request starts,
					// so a second tap cannot send a duplicate request; TryRegisterIn2x2 makes it
					// clickable again if registration fails.
					doLoad(view);

					TextView loderRow = (TextView) findViewById(R.id.loaderRowInRegistr);
					loderRow.setTypeface(commonFunct.customTypeFace1);

					String eMail = ((EditText) findViewById(R.id.editEmailInRegis))
							.getText().toString();
					String password = ((EditText) findViewById(R.id.editPassInRegis))
							.getText().toString();
					String name = ((EditText) findViewById(R.id.editNameInRegis))
							.getText().toString();
					String nickname = ((EditText) findViewById(R.id.editNikInRegis))
							.getText().toString();

					// Parameters go out in the order they are added: email, password, name,
					// nickname. All of them must be added before execute, because doInBackground
					// reads the list.
					TryRegisterIn2x2 tryRegisterIn2x2 = new TryRegisterIn2x2();
					tryRegisterIn2x2.init(mContext, eMail, password);
					tryRegisterIn2x2.setViewButton(view);
					tryRegisterIn2x2.setParametr(new BasicNameValuePair(
							"email", eMail));
					tryRegisterIn2x2.setParametr(new BasicNameValuePair(
							"password", password));
					tryRegisterIn2x2.setParametr(new BasicNameValuePair("name",
							name));
					tryRegisterIn2x2.setParametr(new BasicNameValuePair(
							"nickname", nickname));
					tryRegisterIn2x2
							.execute("https://tvchannel.example/api/v2/auth/reg/");
				} else { // Нет соединения
					FragmentManager fm = getSupportFragmentManager();
					MyDialogFragment myDialog = new MyDialogFragment();
					myDialog.setDialogParameters(mContext,
							getString(R.string.failInAlert),
							getString(R.string.noInternetPhrase), 3);
					myDialog.setStyleBlack();
					myDialog.show(fm, "dialog");
					// The button was never disabled on this path; this keeps it usable for a
					// retry.
					view.setClickable(true);
				}
			}
		});

		// Багрянный цвет заднего фона для Title (ок цвет)
		LinearLayout titleBackground = (LinearLayout) findViewById(R.id.TitleBackground);
		titleBackground.setBackgroundColor(Color
				.parseColor(getString(R.color.red2x2)));

		// Лого по центру Title
		ImageView centralViewInTitle = (ImageView) findViewById(R.id.CentralViewInTitle);
		centralViewInTitle.setVisibility(View.VISIBLE);
		// A quarter of the screen width, for example 270 px on a 1080 px wide screen.
		centralViewInTitle.getLayoutParams().width = mMetrics.widthPixels / 4;
		centralViewInTitle.setImageResource(R.drawable.logoblack);

		// LeftButton
		ImageView leftButtonInTitle = (ImageView) findViewById(R.id.LeftButtonInTitle);
		leftButtonInTitle.setVisibility(View.VISIBLE);
		leftButtonInTitle.setBackgroundResource(R.drawable.backbutton);
		leftButtonInTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes through onBackPressed so the title's back button plays the same slide-out
				// animation.
				Registrations.this.onBackPressed();
			}
		});

		// Вопрос о юзернейме
		ImageView interrogation = (ImageView) findViewById(R.id.interrogation);
		interrogation.getLayoutParams().width = mMetrics.widthPixels / 15;
		interrogation.getLayoutParams().height = mMetrics.widthPixels / 15;
		interrogation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
				MyDialogFragment myDialog = new MyDialogFragment();
				myDialog.setDialogParameters(mContext, "?",
						getString(R.string.interrogationText), 3);
				myDialog.setStyleYellow();
				myDialog.show(fm, "dialog");
			}
		});

	}

	/**
	 * Locked means disabled and drawn at half opacity; unlocked restores full opacity and enables
	 * it.
	 */
	private void regReadyButtonLock(boolean beLocked) {
		if (beLocked) {
			regReadyButton.setAlpha(0.5f);
			regReadyButton.setEnabled(false);
		} else {
			regReadyButton.setAlpha(1f);
			regReadyButton.setEnabled(true);
		}
	}

	/**
	 * Blocks further taps on the given view, shows the loader and hides the keyboard before a
	 * network request.
	 */
	private void doLoad(View view) {
		view.setClickable(false);
		loader.setVisibility(View.VISIBLE);
		commonFunct.hideKeyboard(this);
	}

	@Override
	public void onBackPressed() {
		finish();
		// Applied after finish so this screen slides out to the right.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Underlines the tail of the rules line; tapping the line opens a dialog showing the text of
	 * the raw rules resource.
	 */
	private void addSRulestring() {
		String str = getString(R.string.rulesRow);

		// При нажатии на строку вызов alert
		TextView textViewBott = (TextView) findViewById(R.id.BottomTextINRegis);
		SpannableStringBuilder spb = new SpannableStringBuilder(str);
		// The underline runs from index 47 to the end, so the string must be at least 47
		// characters long. If it is 60 characters, indexes 47 to 59 are underlined.
		spb.setSpan(new UnderlineSpan(), 47, spb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textViewBott.setText(spb);
		textViewBott.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog alert = new AlertDialog.Builder(mContext)
						.create();
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View alertView = inflater
						.inflate(R.layout.rules_view, null);
				TextView text = (TextView) alertView
						.findViewById(R.id.RulesView);
				String rulesText = "";
				try {
					InputStream is = getResources().openRawResource(
							R.raw.rules);
					// The whole resource is read into one buffer sized by available(). On
					// IOException rulesText stays empty and the dialog shows no text.
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					// Decoded with the platform default charset.
					rulesText = new String(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				text.setText(rulesText);
				ImageButton yellowOk = (ImageButton) alertView
						.findViewById(R.id.YellowOkInRules);
				yellowOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
				alert.setView(alertView);
				alert.show();
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics metricsB = new DisplayMetrics();
				display.getMetrics(metricsB);
				// The size is set after show() so it applies to the displayed window: 20 px
				// narrower and 100 px shorter than the screen, for example 1060 x 1820 on a 1080 x
				// 1920 screen.
				alert.getWindow().setLayout(metricsB.widthPixels - 20,
						metricsB.heightPixels - 100);
			}
		});

	}

	/**
	 * At w = 1080 the frame is 342 wide and the logo is 270 square with a left margin of 36, so it
	 * ends at 306. The add-photo icon is 72 square at left 270, so it ends at 342, flush with the
	 * frame's right edge (15/60 + 4/60 = 19/60). Its top of 135 - 36 = 99 puts its centre at w/8 =
	 * 135 below the frame top, half the logo's height.
	 */
	private void changeElemSizeAndLocation() {
		FrameLayout regLogoFrameLayout = (FrameLayout)findViewById(R.id.regLogoFrameLayout);
		regLogoFrameLayout.getLayoutParams().width = mMetrics.widthPixels * 19 / 60;
				
		regLogo = (CircularImageView) findViewById(R.id.regLogo);
		regLogo.setBorder1Width(0);
		regLogo.getLayoutParams().width = mMetrics.widthPixels/4;
		regLogo.getLayoutParams().height = mMetrics.widthPixels/4;
		FrameLayout.LayoutParams regLogoParam = (FrameLayout.LayoutParams) regLogo.getLayoutParams();
		regLogoParam.leftMargin = mMetrics.widthPixels / 30;
		regLogo.setLayoutParams(regLogoParam);

		ImageView addPhotoInReg = (ImageView) findViewById(R.id.addPhotoInReg);
		addPhotoInReg.getLayoutParams().width = mMetrics.widthPixels / 15;
		addPhotoInReg.getLayoutParams().height = mMetrics.widthPixels / 15;
		FrameLayout.LayoutParams addPhotoParam = (FrameLayout.LayoutParams) addPhotoInReg.getLayoutParams();
		addPhotoParam.leftMargin = mMetrics.widthPixels * 15 / 60;
		addPhotoParam.topMargin = (mMetrics.widthPixels / 8) - (mMetrics.widthPixels / 30);
		
		addPhotoInReg.setLayoutParams(addPhotoParam);
		addPhotoInReg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Image picking is delegated to CommonFunctions.
				commonFunct.selectImage();
			}
		});

	}

	/**
	 * Makes each field half the screen wide and an eighth of it tall, and sets the shared custom
	 * font.
	 */
	private void customizationEditText(EditText editText) {
		editText.getLayoutParams().width = mMetrics.widthPixels / 2;
		editText.getLayoutParams().height = mMetrics.widthPixels / 8;
		editText.setTypeface(commonFunct.customTypeFace1);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each field gets its own watcher, but every watcher checks all four fields, so
				// clearing any one of them locks the button again. A field holding only spaces
				// counts as filled.
				if (editName.getText().toString().equals("")
						|| editNik.getText().toString().equals("")
						|| editEmail.getText().toString().equals("")
						|| editPass.getText().toString().equals("")) {
					regReadyButtonLock(true);
				} else {
					regReadyButtonLock(false);
				}

			}
		});

	}

	private void doCustomTypeface() { /* Модифицирует все текстовые поля */
		// создаем свой шрифт из папки ассетов
		Typeface customTypeFace = Typeface.createFromAsset(
				getApplicationContext().getAssets(), "FolioCon-Bol.otf");
		// находим все теги TextView,
		TextView textView = (TextView) findViewById(R.id.TextRegisUser);
		TextView doNotMailInRegis = (TextView) findViewById(R.id.DoNotMailInRegis);
		editName = (EditText) findViewById(R.id.editNameInRegis);
		editNik = (EditText) findViewById(R.id.editNikInRegis);
		editEmail = (EditText) findViewById(R.id.editEmailInRegis);
		editPass = (EditText) findViewById(R.id.editPassInRegis);

		// устанавливаем каждой тег/
		textView.setTypeface(customTypeFace);
		customizationEditText(editName);
		customizationEditText(editNik);
		customizationEditText(editEmail);
		customizationEditText(editPass);
		doNotMailInRegis.setTypeface(customTypeFace);
	}

	/**
	 * Request code 4 decodes the picked image and saves it as photo.jpg in external storage; code
	 * 1 reuses whatever photo.jpg already holds. Both set the newPhoto flag and show the file in
	 * the logo; any other code, or a picked image that cannot be read or saved, returns without
	 * setting the flag.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK leaves the logo and the flag unchanged.
		if (resultCode == RESULT_OK) { // Если все хорошо, фоткаем логотип
			switch (requestCode) {
			case 4:
				Uri photoUri = data.getData();
				// With a null URI nothing is written, and the code goes on as for code 1, showing
				// whatever photo.jpg already holds.
				if (photoUri != null) {
					try {
						InputStream stream = curActivity
								.getContentResolver().openInputStream(
										data.getData());
						Bitmap bitmap = BitmapFactory.decodeStream(stream);
						stream.close();
						FileOutputStream fOut = new FileOutputStream(
								Environment.getExternalStorageDirectory()
										.toString() + "/photo.jpg");
						// Сохраняем полученную фотку в файл photo.jpg
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.close();

					} catch (Exception e) {
						return;
					}
				}
				break;

			case 1:
				break;

			default:
				return;
			}
			// Если способ получения изображения задан, то получаем фотку и
			// идем отрисовывать ее.
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString("newPhoto", "yes");
			editor.apply();
			// decodeFile returns null when the file is missing or cannot be decoded, and
			// setImageBitmap(null) then clears the logo.
			Bitmap myBitmap = BitmapFactory.decodeFile(Environment
					.getExternalStorageDirectory().toString() + "/photo.jpg");
			regLogo.setImageBitmap(myBitmap);

		}

	}

	/**
	 * Posts the collected parameters off the UI thread and reacts to the JSON status on the UI
	 * thread. It shares loader, commonFunct and the fragment manager with the enclosing activity;
	 * its own mContext field shadows the activity's.
	 */
	private class TryRegisterIn2x2 extends AsyncTask<String, String, String> {
		ImageButton registReadyToSend;
		Context mContext;
		String email;
		String password;
		ParseJson parseJson;
		private View button;
		/**
		 * Parameters accumulate in call order and are sent as given.
		 */
		private List<NameValuePair> userParams = new ArrayList();

		public void init(Context context, String mail, String pass) {
			mContext = context;
			password = pass;
			email = mail;
		}

		public void setParametr(BasicNameValuePair param) {
			userParams.add(param);
		}

		/**
		 * Runs on the UI thread before doInBackground, so the parser exists before the request
		 * uses it.
		 */
		public void onPreExecute() {
			parseJson = new ParseJson();
		}

		public void setViewButton(View v) {
			button = v;
		}

		@Override
		protected String doInBackground(String... strings) {
			JSONObject JSON = parseJson.makePostRequest(strings[0], userParams);
			// A null reply becomes "". new JSONObject("") throws, so onPostExecute takes its catch
			// path and restores the button.
			return (JSON == null) ? "" : JSON.toString();
		}

		/**
		 * Status 201 chains a login with the same credentials. Any other status shows the server's
		 * message, and an unreadable reply shows a generic error; both of those restore the button
		 * and hide the loader.
		 */
		public void onPostExecute(String answer) {

			try {
				JSONObject servResponse = new JSONObject(answer);

				int status = servResponse.getInt("status");

				switch (status) {
				// The loader stays visible and the button stays unclickable here; both are handed
				// to the login task.
				case 201:
					// Пытаемся залогиниться
					TryLoggingIn2x2 tryLoggingIn2x2 = new TryLoggingIn2x2();
					tryLoggingIn2x2.init(mContext, email, password);
					tryLoggingIn2x2.setViewButton(button);
					tryLoggingIn2x2
							.setParametr(new BasicNameValuePair("email", email));
					tryLoggingIn2x2
							.setParametr(new BasicNameValuePair("password",
									password));
					tryLoggingIn2x2.setLoader(loader);
					tryLoggingIn2x2.execute("https://tvchannel.example/api/v2/auth/login/");

					break;

				default:
					// A reply without response or messages throws JSONException and lands in the
					// catch block. getString returns an array as its JSON text, so the comparison
					// below uses the bracketed, quoted form.
					String message = servResponse.getJSONObject("response")
							.getString("messages");
					if (message.equals("[\"The e-mail is not valid.\"]")) {
						message = getString(R.string.you_entered_wrong_address);
					} else if (message.contains("User already exists")) {
						message = getString(R.string.user_already_exists);
					}
					FragmentManager fm = getSupportFragmentManager();
					MyDialogFragment myDialog = new MyDialogFragment();
					myDialog.setDialogParameters(mContext,
							getString(R.string.failInAlert),
							message.toUpperCase(Locale.getDefault()), 3);
					myDialog.setStyleBlack();
					myDialog.show(fm, "dialog");

					button.setClickable(true);
					if (loader != null) {
						loader.setVisibility(View.GONE);
					}
					break;

				}

			} catch (JSONException e) {
				e.printStackTrace();
				button.setClickable(true);
				if (loader != null) {
					loader.setVisibility(View.GONE);
				}
				commonFunct.errorDialog();
			}

		}

	}
	

}
