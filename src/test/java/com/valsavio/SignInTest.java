/*
 * Drives the sign-in screens under Robolectric. Each test builds Main2x2, taps one of its entry
 * buttons and follows the started activity through AppHost. It then types into fields, clicks, and
 * waits for either the app's dialog or the main pager Intent. Shared helpers read the dialog
 * fragment tagged "dialog", close it, and read the signed-in user back from the "mysettings"
 * preferences. setUp starts the server before each test and drain runs after it. A request path
 * can be left without an answer through AppHost.unanswered to exercise each screen's failure
 * branch.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in jobs against the server stand-in, each from Main2x2 as the app joins its screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Application of the current Robolectric environment, fetched anew by setUp; s resolves string
	 * resources through it.
	 */
	private Application app;
	/**
	 * Preferences the app stores its sign-in state in; tests assert on personalData, session_id
	 * and the social keys here.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The server is started again for every test, before the test builds any activity.
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
		// The file name must match the one the app writes. With any other name, contains and
		// getString would see an empty file and the sign-in assertions would fail.
		prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
	}

	// ---- helpers ----

	private <T extends Activity> T fromEntry(int button) {
		// setup() runs create, start and resume, so the entry buttons exist and react to clicks.
		// The activity the click started is launched by AppHost.followNext. It is cast to whatever
		// type the caller assigns, so a wrong screen fails with a ClassCastException at the call
		// site.
		Main2x2 main = Robolectric.buildActivity(Main2x2.class).setup().get();
		main.findViewById(button).performClick();
		return AppHost.followNext(main);
	}

	/**
	 * setText bypasses the keyboard but still notifies TextWatchers, which is what lets the
	 * registration test see its ready button become enabled.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs everything already posted to the main thread, such as fragment commits and
		// replies delivered there; work still running on other threads is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's dialog, checks its black style and title, closes it and returns its message. */
	private String dialogMessage(FragmentActivity a, String title) {
		// Final so the anonymous Callable can poll it.
		final android.support.v4.app.FragmentManager fm = a.getSupportFragmentManager();
		// Polls through AppHost.waitUntil for up to 20000 ms and fails with "no dialog" if no
		// fragment with the tag appears.
		assertTrue("no dialog", AppHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return fm.findFragmentByTag("dialog") != null;
			}
		}, 20000));
		MyDialogFragment dialog = (MyDialogFragment) fm.findFragmentByTag("dialog");
		View v = dialog.getView();
		// The style travels in the fragment's arguments; every dialog these tests read must be the
		// black one.
		assertEquals("black", dialog.getArguments().getString("style"));
		assertEquals(title, ((TextView) v.findViewById(R.id.myDialogTitle)).getText().toString());
		String message = ((TextView) v.findViewById(R.id.myDialogMessage)).getText().toString();
		// OK, then an idle, lets the dismissal commit. The next line can then prove the tag is
		// gone, and a later call waits for a new dialog instead of finding this one.
		v.findViewById(R.id.myDialogOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag("dialog"));
		return message;
	}

	/** Waits until the activity opened the main pager and returns that Intent. */
	private Intent awaitPager(final Activity a) {
		// One-element array so the Callable can hand the Intent it found back out.
		final Intent[] next = new Intent[1];
		assertTrue("no pager", AppHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the Intent it returns. A first started Intent
				// that is not the pager still ends the wait and then fails the class check below.
				next[0] = shadowOf(a).getNextStartedActivity();
				return next[0] != null;
			}
		}, 20000));
		assertEquals(FirstScreenSlidePagerActivity.class.getName(), next[0].getComponent().getClassName());
		// "mainScreen" tells the pager's main page apart from the menu pages such as "badges" and
		// "settings".
		assertEquals("mainScreen", next[0].getStringExtra("Screen"));
		return next[0];
	}

	/**
	 * Depth-first search for the first EditText at or below v. It returns null for a leaf that is
	 * not one, or for a group without one.
	 */
	private static EditText editTextIn(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		// The instanceof test in the loop condition also guards the casts, so a plain view skips
		// the loop.
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			EditText e = editTextIn(((android.view.ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	private JSONObject storedUser() throws Exception {
		// personalData holds the server's JSON reply with the user under response.data. When the
		// key is missing, the "" default makes the JSONObject constructor throw, so calling this
		// before sign-in fails the test instead of returning null.
		return new JSONObject(prefs.getString("personalData", "")).getJSONObject("response").getJSONObject("data");
	}

	private String s(int id) {
		return app.getString(id);
	}

	/** Taps a button while requests to the path get no answer and returns the dialog's message. */
	private String failedRequest(FragmentActivity a, int button, String path) throws Exception {
		// The path stays unanswered only for this one click. The finally clears it even when the
		// dialog assertion fails, so retries in the same test reach the server.
		AppHost.unanswered(path);
		try {
			click(a, button);
			return dialogMessage(a, s(R.string.failInAlert));
		} finally {
			AppHost.unanswered(); // every request is answered again
		}
	}

	// ---- e-mail login ----

	@After
	public void drain() {
		// Runs after every test, pairing with the server started in setUp.
		AppHost.drain();
	}

	@Test
	public void emailLoginOpensThePagerAndWrongCredentialsShowTheirDialogs() throws Exception {
		Login2x2 login = fromEntry(R.id.main2x2LoginEmail);
		View loader = login.findViewById(R.id.LoaderInLogin2x2);
		View send = login.findViewById(R.id.LoginReadyToSend);

		// A known address with a wrong password gives the wrong-password text. Afterwards the
		// loader is hidden and the send button clickable again, so the same screen can retry.
		type(login, R.id.editEmailInLogin, "demo@example.com");
		type(login, R.id.editPassInLogin, "wrong1");
		click(login, R.id.LoginReadyToSend);
		assertEquals(s(R.string.you_entered_wrong_pass), dialogMessage(login, s(R.string.failInAlert)));
		assertEquals(View.GONE, loader.getVisibility());
		assertTrue(send.isClickable());

		// An unknown address with the same wrong password gets the general wrong-login text, and
		// nothing is stored.
		type(login, R.id.editEmailInLogin, "nobody@example.com");
		click(login, R.id.LoginReadyToSend);
		assertEquals(s(R.string.you_entered_wrong_login_or_pass), dialogMessage(login, s(R.string.failInAlert)));
		assertFalse(prefs.contains("personalData"));

		// Correct credentials start the pager and finish the login screen. session_id saved on its
		// own must be non-empty and equal to the one inside the stored user.
		type(login, R.id.editEmailInLogin, "demo@example.com");
		type(login, R.id.editPassInLogin, "demo123");
		click(login, R.id.LoginReadyToSend);
		awaitPager(login);
		assertTrue(login.isFinishing());
		assertEquals("demo@example.com", storedUser().getString("email"));
		assertEquals(storedUser().getString("session_id"), prefs.getString("session_id", ""));
		assertFalse(prefs.getString("session_id", "").isEmpty());
	}

	@Test
	public void loginAndRegistrationRecoverFromAFailedRequest() throws Exception {
		Login2x2 login = fromEntry(R.id.main2x2LoginEmail);
		type(login, R.id.editEmailInLogin, "demo@example.com");
		type(login, R.id.editPassInLogin, "demo123");
		// An unanswered login request ends in the generic error text. The loader and button are
		// reset, and a second click with the unchanged fields then succeeds.
		assertEquals(s(R.string.ifErrorInAlert), failedRequest(login, R.id.LoginReadyToSend, "/auth/login/"));
		assertEquals(View.GONE, login.findViewById(R.id.LoaderInLogin2x2).getVisibility());
		assertTrue(login.findViewById(R.id.LoginReadyToSend).isClickable());
		click(login, R.id.LoginReadyToSend);
		awaitPager(login);

		prefs.edit().clear().commit(); // signed out, so that Main2x2 offers its choices again
		// The same failure and retry, now on registration with /auth/reg/.
		Registrations reg = fromEntry(R.id.main2x2Registration);
		type(reg, R.id.editNameInRegis, "Anna");
		type(reg, R.id.editNikInRegis, "annie");
		fillRegistration(reg, "anna@example.com", "secret1");
		assertEquals(s(R.string.ifErrorInAlert), failedRequest(reg, R.id.regReadyButt, "/auth/reg/"));
		assertEquals(View.GONE, reg.findViewById(R.id.LoaderInRegistr).getVisibility());
		assertTrue(reg.findViewById(R.id.regReadyButt).isClickable());
		click(reg, R.id.regReadyButt);
		awaitPager(reg);
		// Preferences were cleared above, so this email can only come from the registration reply.
		assertEquals("anna@example.com", storedUser().getString("email"));
	}

	// ---- registration ----

	private void fillRegistration(Activity reg, String email, String password) {
		// Sets only email and password; callers type name and nickname once and keep them across
		// retries.
		type(reg, R.id.editEmailInRegis, email);
		type(reg, R.id.editPassInRegis, password);
	}

	@Test
	public void registrationChecksItsFieldsThenCreatesTheAccountAndSignsIn() throws Exception {
		Registrations reg = fromEntry(R.id.main2x2Registration);
		View ready = reg.findViewById(R.id.regReadyButt);
		// The ready button stays disabled until all four fields have text. It turns enabled with
		// "12345" even though that password is rejected later, on click.
		assertFalse(ready.isEnabled());
		type(reg, R.id.editNameInRegis, "Anna");
		type(reg, R.id.editNikInRegis, "annie");
		type(reg, R.id.editEmailInRegis, "anna@example.com");
		assertFalse(ready.isEnabled());
		type(reg, R.id.editPassInRegis, "12345");
		assertTrue(ready.isEnabled());

		// too short: a dialog and no request (the server does not know the address afterwards)
		click(reg, R.id.regReadyButt);
		assertEquals(View.GONE, reg.findViewById(R.id.LoaderInRegistr).getVisibility());
		assertEquals(s(R.string.shortPassword), dialogMessage(reg, s(R.string.failInAlert)));
		// A direct login with the same address and password answering 401 shows the account was
		// not created.
		JSONObject probe = new ParseJson().makeHttpRequest(
				"https://tvchannel.example/api/v2/auth/login/?email=anna@example.com&password=12345", null);
		assertEquals(401, probe.getInt("status"));

		fillRegistration(reg, "anna@example", "secret1");
		click(reg, R.id.regReadyButt);
		// The wrong-address and already-exists texts appear upper-cased here, while the
		// forgot-password screen shows the wrong-address text as it is.
		assertEquals(s(R.string.you_entered_wrong_address).toUpperCase(),
				dialogMessage(reg, s(R.string.failInAlert)));
		assertTrue(ready.isClickable());

		fillRegistration(reg, "demo@example.com", "secret1");
		click(reg, R.id.regReadyButt);
		assertEquals(s(R.string.user_already_exists).toUpperCase(), dialogMessage(reg, s(R.string.failInAlert)));
		assertEquals(View.GONE, reg.findViewById(R.id.LoaderInRegistr).getVisibility());

		// Valid fields: the stored user must carry the typed email, nickname and first name.
		fillRegistration(reg, "anna@example.com", "secret1");
		click(reg, R.id.regReadyButt);
		awaitPager(reg);
		JSONObject user = storedUser();
		assertEquals("anna@example.com", user.getString("email"));
		assertEquals("annie", user.getString("nickname"));
		assertEquals("Anna", user.getString("first_name"));
		assertFalse(prefs.getString("session_id", "").isEmpty());
	}

	@Test
	public void registrationShowsTheRulesAndSavesAPickedPhoto() throws Exception {
		Registrations reg = fromEntry(R.id.main2x2Registration);
		// The bottom text opens the rules as an AlertDialog whose text is longer than 100
		// characters; the yellow OK closes it.
		click(reg, R.id.BottomTextINRegis);
		AlertDialog rules = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rules.isShowing());
		TextView text = (TextView) rules.findViewById(R.id.RulesView);
		assertTrue(text.getText().length() > 100);
		rules.findViewById(R.id.YellowOkInRules).performClick();
		assertFalse(rules.isShowing());

		// A 40x30 PNG in the cache directory is the file the gallery hands back below.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		click(reg, R.id.addPhotoInReg);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the photo dialog starts a chooser; its result is answered with the PNG's file
		// Uri as data.
		shadowOf(choice).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		shadowOf(Looper.getMainLooper()).idle();
		// The picked image must end up as a non-empty photo.jpg in external storage, with newPhoto
		// set to "yes" and a drawable in regLogo.
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		assertTrue(photo.length() > 0);
		assertEquals("yes", prefs.getString("newPhoto", null));
		assertNotNull(((ImageView) reg.findViewById(R.id.regLogo)).getDrawable());
	}

	// ---- forgot password ----

	@Test
	public void forgotPasswordAnswersForKnownMalformedAndUnknownAddresses() {
		Login2x2 login = fromEntry(R.id.main2x2LoginEmail);
		click(login, R.id.forgotPasswordImageView);
		ForgotPassword forgot = AppHost.followNext(login);
		View send = forgot.findViewById(R.id.sendButton);

		// A malformed address is rejected without a request.
		type(forgot, R.id.editEmailInFagot, "demo@example");
		click(forgot, R.id.sendButton);
		// no request: the dialog is already there without waiting for a task
		assertNotNull(forgot.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(s(R.string.you_entered_wrong_address), dialogMessage(forgot, s(R.string.failInAlert)));

		// An unknown address gets the same wrong-address text as a malformed one, but only after
		// the server replies.
		type(forgot, R.id.editEmailInFagot, "nobody@example.com");
		send.performClick(); // the main looper has not run the reply yet
		// Checked before the reply: the button is unclickable while the request runs and clickable
		// again once its dialog is closed.
		assertFalse(send.isClickable());
		assertEquals(s(R.string.you_entered_wrong_address), dialogMessage(forgot, s(R.string.failInAlert)));
		assertTrue(send.isClickable());

		type(forgot, R.id.editEmailInFagot, "demo@example.com");
		click(forgot, R.id.sendButton);
		// A known address succeeds, and that dialog carries the success title instead of the
		// failure one.
		assertEquals(s(R.string.instruction_was_sent), dialogMessage(forgot, s(R.string.yeahInAlert)));
	}

	// ---- tie account and log out ----

	/** A VK guest goes from Main2x2 to the main pager and opens a menu page (badges or settings). */
	private FragmentActivity guestPage(int menuRow, String screen) {
		// Signs in as a VK guest. guestPage launches the sign-in screen the VK button started,
		// types id777 into its dialog and presses OK. It then hands that screen's result back to
		// Main2x2 through AppHost.resultOf, and Main2x2 starts the pager.
		Main2x2 main = Robolectric.buildActivity(Main2x2.class).setup().get();
		main.findViewById(R.id.main2x2LoginVK).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		Activity vk = AppHost.launch(started);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The account field sits inside the dialog's custom view, so it is found by searching the
		// window's decor view.
		editTextIn(dialog.getWindow().getDecorView()).setText("id777");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.resultOf(main, vk, started);
		// The pager Intent is launched as its own activity so its menu rows can be clicked.
		FragmentActivity pager = AppHost.launch(awaitPager(main));
		click(pager, menuRow);
		FragmentActivity page = AppHost.followNext(pager);
		assertEquals(screen, page.getIntent().getStringExtra("Screen"));
		return page;
	}

	private Intent tieAccount(FragmentActivity page) throws Exception {
		// Fills the tie form and submits. The loader must be visible right after the click, before
		// any reply. The pager Intent started on success is returned.
		type(page, R.id.editNickInTie, "guest7");
		type(page, R.id.EditEmailInTie, "guest7@example.com");
		type(page, R.id.EditPassInTie, "secret7");
		click(page, R.id.tieAccauntReadyButt);
		assertEquals(View.VISIBLE, page.findViewById(R.id.LoaderInTie).getVisibility());
		return awaitPager(page);
	}

	@Test
	public void guestTiesAnEmailAccountCarryingTheNetworkId() throws Exception {
		// For a guest the badges page shows the tie form.
		FragmentActivity page = guestPage(R.id.BadgesTextLeftFrag, "badges");
		assertNotNull(page.findViewById(R.id.tieAccauntReadyButt));
		Intent next = tieAccount(page);
		JSONObject user = storedUser();
		assertEquals("guest7@example.com", user.getString("email"));
		assertEquals("guest7", user.getString("nickname"));
		// The id typed in guestPage ends up in the created account's vk field.
		assertEquals("id777", user.getString("vk"));
		assertFalse(prefs.getString("session_id", "").isEmpty());
		// signed in now: the settings page is the settings list, no longer the tie form
		FragmentActivity pager = AppHost.launch(next);
		click(pager, R.id.SettingsTextLeftFrag);
		FragmentActivity settings = AppHost.followNext(pager);
		assertNull(settings.findViewById(R.id.tieAccauntReadyButt));
		assertNotNull(settings.findViewById(R.id.ListViewInSettings));
	}

	@Test
	public void theTieFormRegistersWithoutAStoredNetworkAccount() throws Exception {
		// the badges page as LeftFrag opens it, for a user who never signed in through a network
		Intent badges = new Intent(app, FirstScreenSlidePagerActivity.class).putExtra("Screen", "badges")
				.putExtra("num_pages", 2).putExtra("CurrentItem", 2);
		// Launched directly with the pager's extras, so no network account was ever stored.
		// optString yields "" both for a missing vk key and an empty one.
		FragmentActivity page = AppHost.launch(badges);
		tieAccount(page);
		assertEquals("guest7@example.com", storedUser().getString("email"));
		assertEquals("", storedUser().optString("vk"));
	}

	@Test
	public void logOutRemovesTheSignInAndMain2x2OffersItsChoicesAgain() throws Exception {
		FragmentActivity page = guestPage(R.id.SettingsTextLeftFrag, "settings");
		FragmentActivity pager = AppHost.launch(tieAccount(page));
		click(pager, R.id.SettingsTextLeftFrag);
		FragmentActivity settings = AppHost.followNext(pager);
		ListView rows = (ListView) settings.findViewById(R.id.ListViewInSettings);
		// Row 10 of the settings list signs out. performItemClick needs the row view, so the
		// adapter builds it first.
		rows.performItemClick(rows.getAdapter().getView(10, null, rows), 10, rows.getAdapter().getItemId(10));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		// Every sign-in key must be gone, not just emptied.
		for (String key : new String[] { "personalData", "session_id", "social_id", "social_name" })
			assertFalse(key, prefs.contains(key));
		Activity main = AppHost.followNext(settings);
		assertTrue(main instanceof Main2x2);
		assertFalse(main.isFinishing());
		// Main2x2 must start nothing by itself and show its email entry again.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.findViewById(R.id.main2x2LoginEmail).isShown());
	}

	// ---- shared helpers of the sign-in screens ----

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a file that is no image gives null
	public void commonDialogsOpenOnTheGivenActivityAndAMissingImageDecodesToNull() throws Exception {
		Login2x2 login = fromEntry(R.id.main2x2LoginEmail);
		// The helper is built for the login screen, so its error dialog must appear there with the
		// generic text and the black style.
		CommonFunctions commonFunct = new CommonFunctions(login);
		commonFunct.errorDialog();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(s(R.string.ifErrorInAlert), dialogMessage(login, s(R.string.failInAlert)));

		// SimpleDialogFragment is an inner class, so it needs an enclosing instance, created with
		// commonFunct.new.
		CommonFunctions.SimpleDialogFragment simple = commonFunct.new SimpleDialogFragment();
		simple.show(login.getSupportFragmentManager(), "simple");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(simple.getDialog().isShowing());

		File text = new File(app.getCacheDir(), "notes.txt");
		FileOutputStream out = new FileOutputStream(text);
		out.write("not an image".getBytes("UTF-8"));
		out.close();
		// A text file and a path that does not exist both decode to null instead of a bitmap or an
		// exception.
		assertNull(commonFunct.getImageFromResourse(text.getPath(), 100));
		assertNull(commonFunct.getImageFromResourse(new File(app.getCacheDir(), "none.jpg").getPath(), 100));
	}
}
