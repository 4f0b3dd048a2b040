/*
 * Robolectric tests that sign a user in over HTTP and then drive the badges and settings screens,
 * opened through FirstScreenSlidePagerActivity, with clicks, dialogs and activity results. Most
 * checks look at both the server's copy (serverUser, serverBadges) and the reply the app stored in
 * the "mysettings" prefs, and a change counts only when both agree. signIn runs before every test
 * and resets the server and AppHost's task tracking. drain runs after every test, so replies
 * cannot reach the next test, and throwables from worker threads are gathered in crashes.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import interfaces.MySimpleCallback;
import interfaces.TwoStringCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Badges and settings of a signed-in user, opened as the side menu opens them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class BadgesAndSettingsTest {
	/**
	 * Base of the quest server API; paths such as badges/6/get are appended to it.
	 */
	private static final String QUEST = "http://production-server.example/api/v1/";
	/**
	 * The same user resource URL that PersonalData uses, so the test reads and writes the very
	 * account the app changes.
	 */
	private static final String USER = "http://tvapp.example/api/v2/user/";
	/**
	 * Captured once when the class loads, so drain can put back the handler that was in place
	 * before signIn replaced it.
	 */
	private static final Thread.UncaughtExceptionHandler UNCAUGHT = Thread.getDefaultUncaughtExceptionHandler();
	private Application app;
	private SharedPreferences prefs;
	private String userId;
	/** What the app's background threads threw: on a device, a throwing doInBackground ends the app. */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void signIn() throws Exception {
		// Resets the server and AppHost's record of started tasks first, so each test starts from
		// the server's reset state. This also holds for the second sign-in inside the
		// expired-session test.
		AppHost.startServer();
		// Throwables from worker threads land here instead of ending the run; the no-answer test
		// asserts that this list stays empty.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crashes.add(e);
			}
		});
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		// the sign-in stores the login reply and its session, as TryLoggingIn2x2 does
		JSONObject login = new ParseJson().makeHttpRequest("https://tvchannel.example/api/v2/auth/login/",
				params("email", "demo@example.com", "password", "demo123"));
		JSONObject data = login.getJSONObject("response").getJSONObject("data");
		userId = data.getString("id");
		// The session id goes under session_id, the key that PersonalData and serverUser read.
		prefs.edit().putString("session_id", data.getString("session_id")).commit();
		putUser("", "birthdate", "01.02.2000"); // under 35, so badge 6 comes only from the birthday row
		// the home page registers the user on the quest server and loads the achievements
		quest("users", "user_id", userId, "nick", "DEMO", "email", "demo@example.com");
		// A one-element array, because the anonymous callback can capture only final locals.
		// error() leaves it false, and the wait below then fails the setup after 30 seconds.
		final boolean[] loaded = { false };
		new UserAchievements(app).getAchievementsFromServer(new MySimpleCallback() {
			public void call() {
				loaded[0] = true;
			}

			public void error() {
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded[0];
			}
		});
	}

	// ---- helpers

	private static List<NameValuePair> params(String... kv) {
		List<NameValuePair> out = new ArrayList<NameValuePair>();
		// Pairs alternating keys and values: ("a","1","b","2") gives a=1 and b=2. An odd count
		// throws on kv[i + 1].
		for (int i = 0; i < kv.length; i += 2)
			out.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return out;
	}

	private JSONObject quest(String path, String... kv) throws Exception {
		// Returns only the inner response object; callers read status or data from it.
		return new ParseJson().makePostRequest(QUEST + path, params(kv)).getJSONObject("response");
	}

	/** Sets fields of the account on the server and stores the reply, as the app does after a change. */
	private void putUser(String photo, String... kv) {
		// The whole reply is stored, so PersonalData later finds response.data in it, just as
		// after the app's own update.
		JSONObject reply = new ParseJson().UpdateUserData(USER, params(kv), photo, prefs.getString("session_id", ""));
		prefs.edit().putString("personalData", reply.toString()).commit();
	}

	private JSONObject serverUser() throws Exception {
		// Reads the server's copy with a GET carrying session_id, the same form UserRequest uses;
		// it does not depend on what the app stored.
		return new ParseJson().makeHttpRequest(USER, params("session_id", prefs.getString("session_id", "")))
				.getJSONObject("response").getJSONObject("data");
	}

	private JSONArray serverBadges() throws Exception {
		// The array is ordered by badge id, so badge n sits at index n - 1 (badge 12 at index 11).
		return new ParseJson().makeHttpRequest(QUEST + "badges/get_user_badges", params("user_id", userId))
				.getJSONObject("response").getJSONArray("data");
	}

	private static void waitFor(Callable<Boolean> condition) {
		// Fails the test if the condition is still false after 30 seconds.
		assertTrue(AppHost.waitUntil(condition, 30000));
	}

	/** Waits until the server holds the value and the app has stored it. */
	private void waitForUser(final String field, final String value) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// If personalData is missing or is not JSON, the JSONException leaves waitUntil as
				// a RuntimeException and ends the test at once instead of timing out.
				return serverUser().getString(field).equals(value) && new JSONObject(prefs.getString("personalData", ""))
						.getJSONObject("response").getJSONObject("data").getString(field).equals(value);
			}
		});
	}

	private void waitForBadge(final int id) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return serverBadges().getJSONObject(id - 1).getBoolean("happened");
			}
		});
	}

	/** Waits for a shown message dialog with this text and closes it with its OK; returns the dialog's view. */
	private static View ok(final String part) {
		final View[] found = { null };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Scans every shown dialog and keeps the last match. It matches on the joined
				// texts of the box, so part of the message is enough.
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					View box = d.getWindow().getDecorView().findViewById(R.id.myDialogBox);
					if (d.isShowing() && box != null && AppHost.texts(box).toString().contains(part))
						found[0] = box;
				}
				return found[0] != null;
			}
		});
		// Idling after the click lets the dismissal callbacks run before the caller checks their
		// effects, such as the logout from the authorisation dialog.
		found[0].findViewById(R.id.myDialogOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return found[0];
	}

	private static String points(int n) {
		// Example: points(150) is the reward message that the new-badge and first-photo checks
		// wait for.
		return "You earned " + n + " points for your rating";
	}

	/** The screen a side-menu row opens: the pager with the extras LeftFrag puts. */
	private FragmentActivity open(String screen) {
		// Builds the Intent that a side-menu row sends, and AppHost creates, starts and resumes
		// the activity.
		Intent intent = new Intent(app, FirstScreenSlidePagerActivity.class);
		intent.putExtra("Screen", screen);
		intent.putExtra("num_pages", 2);
		intent.putExtra("CurrentItem", 2);
		return AppHost.launch(intent);
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.badgesGrid);
	}

	private static FragmentActivity openBadges(final FragmentActivity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Twelve cells means the badge list has loaded and been laid out; before that the
				// grid may be missing or have fewer children.
				return grid(a) != null && grid(a).getChildCount() == 12;
			}
		});
		return a;
	}

	private static int resOf(ImageView v) {
		Drawable d = v.getDrawable();
		// Gives 0 when there is no drawable; the photo test waits for -1 on the avatar once the
		// loaded photo is shown.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.ListViewInSettings);
		// A ListView has children only for visible rows, so the position is shifted by the first
		// visible one; a row out of view gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void clickRow(Activity a, int position) {
		((ListView) a.findViewById(R.id.ListViewInSettings)).performItemClick(row(a, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String rowText(Activity a, int position) {
		return AppHost.texts(row(a, position)).toString();
	}

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * DatePickerDialog is also an AlertDialog, so this serves the birthday picker too.
	 */
	private static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- badges

	@After
	public void drain() {
		// Waits for every app task first, so a throwable from a late task still reaches crashes
		// before the previous handler is restored.
		AppHost.drain();
		Thread.setDefaultUncaughtExceptionHandler(UNCAUGHT);
	}

	@Test
	public void badgeGridShowsEarnedAndBlockedBadgesAndANewOneIsMarkedViewedWithItsPoints() throws Exception {
		// Awards badges 6 and 12 and then marks 6 viewed by its received_id. Badge 6 is then
		// earned and seen, and badge 12 earned and new.
		quest("badges/6/get", "user_id", userId);
		quest("badges/12/get", "user_id", userId);
		quest("badges/" + serverBadges().getJSONObject(5).getString("received_id") + "/mark_as_viewed", "user_id", userId);
		final FragmentActivity a = openBadges(open("badges"));
		assertTrue(AppHost.texts(grid(a)).containsAll(java.util.Arrays.asList("WELCOME!", "OLD SCHOOL", "COW TIPPER")));
		// Cell images load after the grid is built, so the test waits until the last cell has one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) grid(a).getChildAt(11).findViewById(R.id.badgeImage)).getDrawable() != null;
			}
		});
		for (int i = 0; i < 12; i++) {
			View cell = grid(a).getChildAt(i);
			// Index i is badge i + 1. Only cells 5 and 11 show a real image, and only cell 11, the
			// new badge 12, carries the viewed icon.
			boolean earned = i == 5 || i == 11;
			assertEquals(earned, resOf((ImageView) cell.findViewById(R.id.badgeImage)) != R.drawable.blocked_bage2x2app);
			assertEquals(i == 11, cell.findViewById(R.id.badgeViewedIcon).getVisibility() == View.VISIBLE);
		}

		grid(a).performItemClick(grid(a).getChildAt(11), 11, 11); // the new one
		shadowOf(Looper.getMainLooper()).idle();
		String shown = AppHost.texts(a.findViewById(R.id.mainBadgesFragment)).toString();
		java.util.Locale ru = new java.util.Locale("ru");
		// The detail screen shows the server's award time reformatted as day, weekday and time in
		// the Russian locale, upper-cased.
		String awarded = new SimpleDateFormat("dd EEEE, HH:mm", ru).format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", ru)
				.parse(serverBadges().getJSONObject(11).getString("awarded_at"))).toUpperCase();
		assertTrue(shown, shown.contains("COW TIPPER") && shown.contains("+150") && shown.contains("Awarded:")
				&& shown.contains(awarded) && shown.contains("You have found the secret of the cow."));
		assertEquals("Badge", ((TextView) a.findViewById(R.id.TextInTitle)).getText().toString());
		ok(points(150));
		// Opening the new badge pays its 150 points once: 1000 + 150 = 1150, both on the server
		// and in the stored reply.
		waitForUser("rating", "1150");
		assertTrue(serverBadges().getJSONObject(11).getBoolean("viewed"));

		click(a.findViewById(R.id.LeftButtonInTitle)); // back
		openBadges(a);
		// After mark_as_viewed the new-badge icon is hidden.
		assertEquals(View.INVISIBLE, grid(a).getChildAt(11).findViewById(R.id.badgeViewedIcon).getVisibility());
		grid(a).performItemClick(grid(a).getChildAt(0), 0, 0); // not earned: no date, points hidden
		shadowOf(Looper.getMainLooper()).idle();
		shown = AppHost.texts(a.findViewById(R.id.mainBadgesFragment)).toString();
		assertTrue(shown, shown.contains("WELCOME!") && shown.contains("+???") && !shown.contains("Awarded:"));
		click(a.findViewById(R.id.LeftButtonInTitle));
		openBadges(a);
		grid(a).performItemClick(grid(a).getChildAt(5), 5, 5); // earned and viewed: no points again
		// A viewed badge pays nothing again; the wait gives any request sent by mistake time to
		// arrive before the rating is checked.
		AppHost.settle(500);
		assertEquals(1150, serverUser().getInt("rating"));
	}

	@Test
	public void aReturningBadgePageListsEachBadgeOnceAndBackLeavesTheScreen() {
		FragmentActivity a = openBadges(open("badges"));
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
		FragmentManager fm = a.getSupportFragmentManager();
		// Detaching and attaching rebuilds the page's view, so a list that loaded twice would show
		// up in the count below.
		fm.beginTransaction().detach(page).commit(); // its view goes and comes back, as from a back stack
		fm.executePendingTransactions();
		fm.beginTransaction().attach(page).commit();
		fm.executePendingTransactions();
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		// A page that added its badges again on view recreation would report 24 here instead of
		// 12.
		assertEquals(12, grid(a).getAdapter().getCount());

		openBadges(a);
		grid(a).performItemClick(grid(a).getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		click(a.findViewById(R.id.LeftButtonInTitle)); // back to the table
		// The first back goes from the badge page to the menu page without finishing; the second
		// back finishes the activity.
		a.onBackPressed(); // to the menu page
		assertFalse(a.isFinishing());
		a.onBackPressed(); // and out
		assertTrue(a.isFinishing());
	}

	@Test
	public void badgeRequestsThatGetNoAnswerCrashNothing() throws Exception {
		quest("badges/12/get", "user_id", userId); // earned, not yet viewed
		// Neither path gets an answer. The first call is sent when the new badge 12 is opened, the
		// second by postNewBadge(9).
		AppHost.unanswered("/mark_as_viewed", "/badges/9/get");
		FragmentActivity a = openBadges(open("badges"));
		grid(a).performItemClick(grid(a).getChildAt(11), 11, 11);
		new UserAchievements(app).postNewBadge(new TwoStringCallback() {
			public void call(String title, String message) {
			}

			public void error() {
			}
		}, 9);
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		// The failed requests must end in callbacks, not in exceptions on worker threads, and the
		// server stays unchanged: badge 12 is not viewed and badge 9 is not awarded.
		assertTrue(crashes.toString(), crashes.isEmpty());
		assertFalse(serverBadges().getJSONObject(11).getBoolean("viewed"));
		assertFalse(serverBadges().getJSONObject(8).getBoolean("happened"));
	}

	@Test
	public void badgeTipShowsOnceForTheUser() {
		final FragmentActivity a = openBadges(open("badges"));
		// Advances the main looper by 20 ms, so messages the screen posted with a short delay can
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		final View tip = a.findViewById(R.id.layoutForBlureInBadges);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tip.getVisibility() == View.VISIBLE;
			}
		});
		ImageView blurred = (ImageView) a.findViewById(R.id.viewForBlureInBadges);
		assertNotNull(blurred.getDrawable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(blurred);
		assertEquals(View.GONE, tip.getVisibility());
		// The flag lives in a prefs file named after the user id, so the tip is shown once per
		// user, not once per device.
		assertTrue(app.getSharedPreferences(userId, Context.MODE_PRIVATE).contains("badgeTip"));

		FragmentActivity again = openBadges(open("badges"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// On the second opening the tip must still be hidden after a short wait.
		AppHost.settle(300);
		assertEquals(View.GONE, again.findViewById(R.id.layoutForBlureInBadges).getVisibility());
	}

	@Test
	public void badgeCountFollowsTheServerListAndTheMenuOpensSettings() throws Exception {
		// A count of 7 is stale, because badge 9 is the only one earned. Opening the table must
		// correct the count to 1 both on the server and in the stored reply.
		putUser("", "badge", "7"); // a stale count
		quest("badges/9/get", "user_id", userId);
		FragmentActivity a = openBadges(open("badges"));
		waitForUser("badge", "1");

		click(a.findViewById(R.id.LeftButtonInTitle)); // the menu
		click(a.findViewById(R.id.SettingsTextLeftFrag));
		Intent next = shadowOf(a).peekNextStartedActivity();
		assertEquals("settings", next.getStringExtra("Screen"));
		// Opening settings from the menu finishes the badge screen; followNext starts the Intent
		// it sent.
		assertTrue(a.isFinishing());
		FragmentActivity settings = AppHost.followNext(a);
		assertEquals("1", ((TextView) row(settings, 0).findViewById(R.id.BaidgNumberInAvatar)).getText().toString());
		// Row 9 shows the account's e-mail upper-cased.
		assertEquals("[DEMO@EXAMPLE.COM]", rowText(settings, 9));
	}

	// ---- settings

	@Test
	public void profileRowsChangeTheAccountAndAFullProfileGetsBadge3() throws Exception {
		File photo = new File(app.getCacheDir(), "me.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		putUser(photo.getPath()); // all but second name, sex, phone, city and about
		FragmentActivity a = open("settings");
		// Each row below fills one missing field and pays 50, so the rating goes 1000, 1050, 1100,
		// 1150, 1200 and 1250. Row 5 (about) offers +50 while it is empty.
		assertTrue(rowText(a, 5).contains("+50"));

		// The second name is changed from the avatar row through a confirmation and then an input
		// dialog, and the server stores it upper-cased.
		click(row(a, 0).findViewById(R.id.secondNameTextInSettings));
		assertEquals(app.getString(R.string.change_second_name_question), shadowOf(alert()).getMessage().toString());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog input = alert();
		assertEquals(app.getString(R.string.enter_your_second_name), shadowOf(input).getMessage().toString());
		((EditText) shadowOf(input).getView()).setText("Ivanovich");
		press(input, AlertDialog.BUTTON_POSITIVE);
		ok(points(50));
		waitForUser("rating", "1050");
		assertEquals("IVANOVICH", serverUser().getString("second_name"));
		assertTrue(rowText(a, 0).contains("IVANOVICH"));

		clickRow(a, 2);
		click(row(a, 2).findViewById(R.id.ChoiceFemale));
		click(row(a, 2).findViewById(R.id.yellowOkInSex));
		ok(points(50));
		waitForUser("rating", "1100");
		// Female is sent as F.
		assertEquals("F", serverUser().getString("sex"));
		assertEquals("[Female]", rowText(a, 2));

		clickRow(a, 3);
		((TextView) row(a, 3).findViewById(R.id.phoneItemEditView)).setText("+7 900 000 00 00");
		click(row(a, 3).findViewById(R.id.yellowOkInPhone));
		ok(points(50));
		waitForUser("rating", "1150");
		assertEquals("[+7 900 000 00 00]", rowText(a, 3));

		clickRow(a, 4);
		((TextView) row(a, 4).findViewById(R.id.cityItemEditView)).setText("Atlantis"); // not in the list: not sent
		click(row(a, 4).findViewById(R.id.yellowOkInCity));
		// A city that is not in the list sends nothing: the server keeps city 1, which the row
		// shows as MOSCOW, and the rating stays at 1150.
		AppHost.settle(500);
		assertEquals("1", serverUser().getString("city"));
		assertEquals(1150, serverUser().getInt("rating"));
		assertEquals("[MOSCOW]", rowText(a, 4));
		clickRow(a, 4);
		((TextView) row(a, 4).findViewById(R.id.cityItemEditView)).setText("Kazan");
		click(row(a, 4).findViewById(R.id.yellowOkInCity));
		ok(points(50));
		waitForUser("rating", "1200");
		// Kazan is sent as city 5 and pays 50.
		assertEquals("5", serverUser().getString("city"));
		assertEquals("[KAZAN]", rowText(a, 4));

		clickRow(a, 5);
		((TextView) row(a, 5).findViewById(R.id.aboutItemEditView)).setText("I like cartoons");
		click(row(a, 5).findViewById(R.id.yellowOkInAbout));
		ok(points(50));
		// The about text fills the last empty field, so badge 3 is awarded along with the points
		// and both message dialogs are closed.
		ok(app.getString(R.string.messageBadge3).toUpperCase());
		waitForBadge(3);
		waitForUser("rating", "1250");
		assertEquals("[I LIKE CARTOONS]", rowText(a, 5));
	}

	@Test
	public void birthdayPickerStoresTheDateAndOver35GetsBadge6() throws Exception {
		FragmentActivity a = open("settings");
		// The row shows the stored date and still offers +50.
		assertEquals("[01.02.2000, +50]", rowText(a, 1));
		clickRow(a, 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker opens on the stored year.
		assertEquals(2000, picker.getDatePicker().getYear());
		// Months count from zero, so (1980, 4, 20) is 20 May 1980, stored as 20.05.1980. Being
		// over 35 then earns badge 6 along with the 50 points.
		picker.updateDate(1980, 4, 20);
		press(picker, DatePickerDialog.BUTTON_POSITIVE);
		ok(points(50));
		ok(app.getString(R.string.messageBadge6).toUpperCase());
		waitForBadge(6);
		waitForUser("rating", "1050");
		assertEquals("20.05.1980", serverUser().getString("birthdate"));
		assertEquals("[20.05.1980]", rowText(a, 1));
	}

	private IntentForResult choosePhoto(FragmentActivity a, int item) {
		// Opens the photo choice from the avatar: item 0 starts the camera and item 1 the gallery
		// chooser. The Intent started for a result is returned so the test can answer it.
		click(row(a, 0).findViewById(R.id.UserPhotoInAvatar));
		shadowOf(alert()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void photoFromCameraOrGalleryIsUploaded() throws Exception {
		// Installed before the camera Intent is built, because that Intent scans the file handed
		// to the camera.
		AppHost.installMediaProvider();
		final FragmentActivity a = open("settings");
		IntentForResult camera = choosePhoto(a, 0);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		File file = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file); // the camera app writes the picture there
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The camera returns only RESULT_OK and no data, so the app must read the file itself.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The first photo pays 150.
		ok(points(150));
		waitForUser("rating", "1150");
		final String first = serverUser().getString("photo");
		// The server names the stored photo after the user id and a number.
		assertTrue(first, first.matches(".*/photo/" + userId + "-\\d+\\.jpg"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return resOf((ImageView) row(a, 0).findViewById(R.id.UserPhotoInAvatar)) == -1; // the loaded photo
			}
		});

		IntentForResult gallery = choosePhoto(a, 1);
		// The gallery item starts a chooser that wraps an ACTION_PICK Intent.
		assertEquals(Intent.ACTION_PICK, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The picked content URI serves PNG bytes, so the app must read it through the
		// ContentResolver.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !serverUser().getString("photo").equals(first);
			}
		});
		// Also waits until the app's stored copy holds the new URL.
		waitForUser("photo", serverUser().getString("photo"));
		assertEquals(1150, serverUser().getInt("rating")); // the photo pays once
	}

	@Test
	public void aGalleryPictureThatCannotBeReadIsNotUploaded() throws Exception {
		AppHost.installMediaProvider(); // it holds no file for the picked picture
		FragmentActivity a = open("settings");
		IntentForResult gallery = choosePhoto(a, 1);
		// No stream is registered for this URI, so reading it fails and the app shows its error
		// dialog instead of uploading.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		ok(app.getString(R.string.ifErrorInAlert));
		AppHost.drain();
		assertEquals("", serverUser().getString("photo"));
		// Nothing is paid: the rating stays at its starting 1000.
		assertEquals(1000, serverUser().getInt("rating"));
	}

	private void link(FragmentActivity a, int position, Class<?> network, String account) {
		// Clicking an unlinked network row starts that network's sign-in activity for a result,
		// with typeRequest set to login. The test types the account into its dialog and passes the
		// result back to the settings screen.
		clickRow(a, position);
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(network.getName(), started.getComponent().getClassName());
		assertEquals("login", started.getStringExtra("typeRequest"));
		Activity signIn = AppHost.launch(started);
		((EditText) shadowOf(alert()).getView()).setText(account);
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		AppHost.resultOf(a, signIn, started);
	}

	private static int tint(Activity a, int position) {
		Drawable bg = row(a, position).findViewById(R.id.frameLayoutInMyListItem).getBackground();
		// Gives 0 for a row without a plain colour background; the test reads that as not linked.
		return bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : 0;
	}

	@Test
	public void networksLinkThroughTheirSignInAndUnlinkAfterAConfirmation() throws Exception {
		FragmentActivity a = open("settings");
		// Each link pays 50, and the third linked network also earns badge 4.
		link(a, 6, LoginInVK.class, "vk42");
		ok(points(50));
		waitForUser("rating", "1050");
		link(a, 7, LoginInFB.class, "fb42");
		ok(points(50));
		waitForUser("rating", "1100");
		link(a, 8, LoginInTW.class, "tw42");
		ok(points(50));
		ok(app.getString(R.string.messageBadge4).toUpperCase());
		waitForBadge(4);
		waitForUser("rating", "1150");
		JSONObject user = serverUser();
		assertEquals("vk42 fb42 tw42", user.getString("vk") + " " + user.getString("fb") + " " + user.getString("tw"));
		// A linked row is tinted; row 7 gets this colour.
		assertEquals(Color.parseColor("#3B5998"), tint(a, 7));

		clickRow(a, 7); // linked: unlink after a confirmation
		assertEquals(app.getString(R.string.undock_facebook), shadowOf(alert()).getMessage().toString());
		// The negative button cancels, so after a wait the server still holds fb42.
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		AppHost.settle(300);
		assertEquals("fb42", serverUser().getString("fb"));
		clickRow(a, 7);
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		// The positive button unlinks: the server and the stored reply both end with an empty fb,
		// row 7 loses its tint and row 6 keeps its own.
		waitForUser("fb", "");
		assertEquals(0, tint(a, 7));
		assertNotEquals(0, tint(a, 6));
	}

	// ---- an expired session

	private void authorisationDialogLogsOut(FragmentActivity a, Class<?> target) {
		// Checks the dialog raised on a 401: upper-cased message, black box, tag "dialog" and a
		// target fragment of the given class. Its OK must finish the activity, start Main2x2 and
		// remove personalData and session_id.
		String message = app.getString(R.string.AuthorizationError).toUpperCase();
		View box = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && AppHost.texts(d.getWindow().getDecorView()).toString().contains(message))
				box = d.getWindow().getDecorView().findViewById(R.id.myDialogBox);
		assertNotNull(box);
		assertEquals(app.getResources().getColor(R.color.black2x2), ((ColorDrawable) box.getBackground()).getColor());
		MyDialogFragment dialog = (MyDialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(target.isInstance(dialog.getTargetFragment()));
		ok(message);
		assertTrue(a.isFinishing());
		assertEquals(Main2x2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs.contains("personalData"));
		assertFalse(prefs.contains("session_id"));
	}

	@Test
	public void anExpiredSessionShowsTheAuthorisationDialogAndItsDismissalLogsOut() throws Exception {
		putUser("", "vk", "vk42");
		String session = prefs.getString("session_id", "");
		// The real session is kept aside; with the replaced one the app's next user request ends
		// in the authorisation dialog.
		prefs.edit().putString("session_id", "expired").commit();
		final FragmentActivity settings = open("settings");
		clickRow(settings, 6);
		press(alert(), AlertDialog.BUTTON_POSITIVE); // unlink VK

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return settings.getSupportFragmentManager().findFragmentByTag("dialog") != null;
			}
		});
		authorisationDialogLogsOut(settings, SettingsFrag.class);
		// With the real session back, the server shows that the refused unlink left vk42 in place.
		prefs.edit().putString("session_id", session).commit();
		assertEquals("vk42", serverUser().getString("vk"));

		// on the badges screen the count sync goes through PersonalData, which raises the same dialog
		signIn();
		// signIn has reset the server and stored a fresh session, which is replaced by the
		// unusable one again here.
		prefs.edit().putString("session_id", "expired").commit();
		// An earned badge 9 makes the screen send a count update, as in the badge-count test, and
		// that update meets the unusable session.
		quest("badges/9/get", "user_id", userId);
		final FragmentActivity badges = openBadges(open("badges"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return badges.getSupportFragmentManager().findFragmentByTag("dialog") != null;
			}
		});
		authorisationDialogLogsOut(badges, BadgesFrag.class);
	}
}
