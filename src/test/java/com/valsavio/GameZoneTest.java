/*
 * Drives sign-in, the home pager and the game zone under Robolectric against the AppHost server,
 * and supplies the static helpers that GamePongTest shares. until() is the synchronisation point:
 * background requests post their results to the main looper, so tests spin it with its clock
 * moving until preferences, views or dialogs show the outcome. A purchase is checked three ways:
 * the zone icon gaining a drawable, the local and server ratings, and the server's payment list.
 * Activities are followed through the intents each one starts.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowDialog;

/** The game zone, reached as the app does: signed in, home page, side menu row. */
@RunWith(RobolectricTestRunner.class)
public class GameZoneTest {
	static SharedPreferences prefs() {
		// The app's preferences file; session id, level_pong, userPurchase and wasCheckAchive are
		// read from it here.
		return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
	}

	/** Runs the main looper, its clock moving, until the condition holds (background tasks post back to it). */
	static void until(Callable<Boolean> condition) {
		try {
			// A 60 s wall-clock limit; the timeout's AssertionError is an Error, so it escapes the
			// catch unwrapped, and only exceptions from the condition are wrapped.
			long end = System.currentTimeMillis() + 60000;
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				// Each round moves looper time on 50 ms and sleeps 10 ms of real time so
				// background threads can finish and post back.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Signs in through the e-mail login screen; the pager it starts is left unstarted. */
	static Login2x2 login(String email, String password) {
		// setup() creates, starts and resumes the login screen.
		final Login2x2 login = Robolectric.buildActivity(Login2x2.class).setup().get();
		((EditText) login.findViewById(R.id.editEmailInLogin)).setText(email);
		((EditText) login.findViewById(R.id.editPassInLogin)).setText(password);
		login.findViewById(R.id.LoginReadyToSend).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Peeked rather than taken, so that signIn's followNext can still launch the
				// started activity.
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		return login;
	}

	/** Signs in and opens the home page, which registers the user on the quest server, adds the points of
	 * its achievements (dialog) and loads the purchases. */
	static Activity signIn(String email, String password) {
		Login2x2 login = login(email, password);
		Activity pager = AppHost.followNext(login);
		final String added = pager.getString(R.string.scoreYouGotInAlert);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for three things: purchases stored, the achievement check flagged, and a
				// points dialog whose text begins with scoreYouGotInAlert and a space. That dialog
				// is left open.
				return prefs().contains("userPurchase") && prefs().getBoolean("wasCheckAchive", false)
						&& shown(added + " ");
			}
		});
		return pager;
	}

	static String rating() {
		return new PersonalData(RuntimeEnvironment.getApplication()).getRating();
	}

	static JSONObject server(String path, String... params) {
		// Params alternate name and value, as list() pairs them.
		return new ParseJson().makeHttpRequest(path, list(params));
	}

	static int serverRating() {
		// Reads data.rating from the user endpoint with the stored session id.
		return server("http://tvapp.example/api/v2/user/", "session_id", prefs().getString("session_id", ""))
				.optJSONObject("response").optJSONObject("data").optInt("rating");
	}

	static boolean serverBought(String item) throws Exception {
		// Returns the happened flag of the payment whose name matches, and fails naming the item
		// if the list has none.
		JSONArray items = server(Constants.SECOND_IP_ADDRESS + "/api/v1/payments/get_user_payments", "user_id",
				new PersonalData(RuntimeEnvironment.getApplication()).getUserId()).getJSONObject("response")
				.getJSONArray("data");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("name").equals(item))
				return items.getJSONObject(i).getBoolean("happened");
		throw new AssertionError(item);
	}

	/** Whether a shown dialog holds a text starting with the given one. */
	static boolean shown(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				for (String t : AppHost.texts(d.getWindow().getDecorView()))
					if (t.startsWith(text))
						return true;
		return false;
	}

	static void closeDialog() {
		// Presses OK on the most recent dialog, whatever its text.
		ShadowDialog.getLatestDialog().findViewById(R.id.myDialogOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Set by openGameZone; icon() and next() read it.
	 */
	private Activity zone;

	@Before
	public void setUp() {
		AppHost.startServer();
	}

	private Activity openGameZone(Activity pager) {
		// The side menu row finishes the current activity; the activity it started is launched and
		// must carry the extra Screen=gameZone.
		pager.findViewById(R.id.GameZoneTextLeftFrag).performClick();
		assertTrue(pager.isFinishing());
		zone = AppHost.followNext(pager);
		assertEquals("gameZone", zone.getIntent().getStringExtra("Screen"));
		return zone;
	}

	/** The icon above the given description in the game zone's rows. */
	private ImageView icon(int description) {
		return find(zone.getWindow().getDecorView(), zone.getString(description));
	}

	/**
	 * Depth first, returns the first child of a two-child LinearLayout whose second child is a
	 * TextView with exactly the description, or null if none.
	 */
	private static ImageView find(View v, String description) {
		if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() == 2
				&& ((LinearLayout) v).getChildAt(1) instanceof TextView
				&& description.equals(((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString()))
			return (ImageView) ((LinearLayout) v).getChildAt(0);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView found = find(((ViewGroup) v).getChildAt(i), description);
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean blocked(ImageView icon, int blockedRes) {
		// Blocked means no drawable and a background built from the given resource; once bought
		// the icon gets a drawable, which the tests wait on.
		return icon.getDrawable() == null && shadowOf(icon.getBackground()).getCreatedFromResId() == blockedRes;
	}

	private String next() {
		// Taking the intent consumes it, so each launch is reported once and null means nothing
		// started since the last call.
		Intent next = shadowOf(zone).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@After
	public void drain() {
		AppHost.drain();
	}

	@Test
	public void buyingPongChargesOnceUnblocksItAndThenOpensIt() throws Exception {
		openGameZone(signIn("demo@example.com", "demo123"));
		final int before = Integer.parseInt(rating());
		TextView shown = (TextView) zone.findViewById(R.id.gzRaitingText);
		assertEquals("" + before, shown.getText().toString());
		assertEquals(before, serverRating());
		final ImageView pong = icon(R.string.discriptionPong);
		// Both paid items start blocked.
		assertTrue(blocked(pong, R.drawable.game_icon_button_blocked));
		assertTrue(blocked(icon(R.string.discriptionPhotoeditor), R.drawable.photoeditor_button_blocked));

		pong.performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return pong.getDrawable() != null;
			}
		});
		assertTrue(shown(zone.getString(R.string.buyGamePong)));
		// Buying Pong costs 300 points, shown in the zone and stored on the server, and only Pong
		// is recorded as bought.
		assertEquals("" + (before - 300), shown.getText().toString());
		assertEquals(before - 300, serverRating());
		assertTrue(serverBought("pong"));
		assertFalse(serverBought("photoeditor"));
		// Buying does not open the game; the second tap does.
		assertNull(next());
		closeDialog();

		// bought: a tap opens the game and charges nothing more
		pong.performClick();
		assertEquals(GamePong.class.getName(), next());
		// Time for any further request to land before checking that nothing more was charged.
		AppHost.settle(500);
		assertEquals("" + (before - 300), rating());
		assertEquals(before - 300, serverRating());
		assertTrue(blocked(icon(R.string.discriptionPhotoeditor), R.drawable.photoeditor_button_blocked));
	}

	@Test
	public void tooFewPointsShowTheDialogAndBuyNothing() throws Exception {
		JSONObject reg = new ParseJson().makePostRequest("https://tv.example/api/v2/auth/reg/",
				list("email", "poor@example.com", "password", "secret1"));
		// A fresh account registered through the API; 201 is the status of a created account.
		assertEquals(201, reg.getInt("status"));
		openGameZone(signIn("poor@example.com", "secret1"));
		int before = Integer.parseInt(rating()); // a new account: only the download's points
		// Between 201 and 300 points: enough for the editor's 200, too few for Pong's 300.
		assertTrue(before + " points", before > 200 && before <= 300);

		ImageView pong = icon(R.string.discriptionPong);
		pong.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(zone.getString(R.string.enoughPoints)));
		// Time for any stray request to finish before checking that nothing was bought or charged.
		AppHost.settle(500);
		assertTrue(blocked(pong, R.drawable.game_icon_button_blocked));
		assertFalse(serverBought("pong"));
		assertEquals(before, serverRating());
		assertNull(next());
		closeDialog();

		// the photo editor costs less: bought, then opened
		final ImageView editor = icon(R.string.discriptionPhotoeditor);
		editor.performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return editor.getDrawable() != null;
			}
		});
		assertTrue(shown(zone.getString(R.string.buyPhotoEditor)));
		// The photo editor costs 200.
		assertEquals(before - 200, serverRating());
		closeDialog();
		editor.performClick();
		assertEquals(PhotoEditor.class.getName(), next());
	}

	@Test
	public void arOpensWithoutPurchaseAndTheTipShowsOnce() {
		Activity pager = signIn("demo@example.com", "demo123");
		openGameZone(pager);
		final View tip = zone.findViewById(R.id.layoutForBlureInGZ);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return tip.getVisibility() == View.VISIBLE;
			}
		});
		// The tip shows a blurred image behind it.
		assertNotNull(((ImageView) zone.findViewById(R.id.viewForBlureInGZ)).getDrawable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		// The tip is recorded as seen in a preferences file named 1001.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("1001", 0).contains("GZTip"));

		icon(R.string.discriptionAugmentedReality).performClick();
		assertEquals(AugmentedReality.class.getName(), next());
		// The AR screen opens although no purchase is stored as true.
		assertFalse(prefs().getString("userPurchase", "").contains("true"));

		// back to the menu page and into the game zone again: no tip this time
		zone.findViewById(R.id.LeftButtonInTitle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The side menu row is clicked again, this time on the game zone's own view.
		Activity again = openGameZone(zone);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppHost.settle(300);
		// The tip stays hidden on the second visit.
		assertEquals(View.GONE, again.findViewById(R.id.layoutForBlureInGZ).getVisibility());
	}

	static List<NameValuePair> list(String... params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// An odd count makes params[i + 1] run past the end and throw.
		for (int i = 0; i < params.length; i += 2)
			list.add(new BasicNameValuePair(params[i], params[i + 1]));
		return list;
	}
}
