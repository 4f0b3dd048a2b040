/*
 * Exercises two things under Robolectric against StubServer: what an opened push starts, and the
 * CenterFragReserve home page hosted in a bare FragmentActivity. Before login the push opens
 * Main2x2; after login it opens the main screen, which shows the message. The reserve page is
 * checked for its quest circle, score and avatar. It must also ask for the user rating again when
 * the stored user is inactive. Each test starts the server through AppHost and drains AppHost
 * afterwards, and logs in through GameZoneTest's helpers.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** An opened push (Receiver), and the reserve home page (CenterFragReserve) in a host that adds it. */
@RunWith(RobolectricTestRunner.class)
public class PushAndReserveTest {
	private Application app;

	@Before
	public void setUp() {
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** The push service's broadcast when the user opens a push; returns what it started. */
	private Intent openPush(String alert) {
		// The JSON payload goes in the com.parse.Data extra with the alert spliced in as is, so
		// the alert text must hold no quote characters.
		Intent push = new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", "{\"alert\":\"" + alert + "\"}");
		// the system hands it to the receiver the manifest declares for the action
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
		// Exactly one receiver in the package must declare this action; it is built by class name
		// and its onReceive is called directly, as the system would.
		assertEquals(1, receivers.size());
		try {
			((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, push);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Runs what the receiver posted to the main looper so that the activity it starts has been
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@After
	public void drain() {
		AppHost.drain();
	}

	@Test
	public void anOpenedPushShowsItsMessageOnTheMainScreenOrOpensMain2x2() {
		Intent started = openPush("Hello");
		assertEquals(Main2x2.class.getName(), started.getComponent().getClassName());
		assertEquals("{\"alert\":\"Hello\"}", started.getStringExtra("com.parse.Data"));

		// Reading the activity that login started clears it, so the next read sees only what the
		// push started.
		shadowOf(GameZoneTest.login("demo@example.com", "demo123")).getNextStartedActivity();
		started = openPush("The quest starts tonight");
		assertEquals(FirstScreenSlidePagerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("mainScreen", started.getStringExtra("Screen"));
		AppHost.launch(started);
		GameZoneTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return GameZoneTest.shown("The quest starts tonight");
			}
		});
		assertTrue(GameZoneTest.shown(app.getString(R.string.yeahInAlert)));
	}

	@Test
	public void theReserveHomePageRunsWhenAHostAddsIt() {
		shadowOf(GameZoneTest.login("demo@example.com", "demo123")).getNextStartedActivity();
		// A plain FragmentActivity is the host, so the fragment is shown working without the app's
		// own activities around it.
		final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CenterFragReserve()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the prefix with its trailing space is matched, so any amount after it passes.
		final String added = app.getString(R.string.scoreYouGotInAlert) + " ";
		GameZoneTest.until(new Callable<Boolean>() {
			public Boolean call() {
				// The page counts as running once the quest circle frame is visible, the score
				// alert has shown and userPurchase is stored in preferences.
				return host.findViewById(R.id.QuestCircleFrameLayout).getVisibility() == View.VISIBLE
						&& GameZoneTest.shown(added) && GameZoneTest.prefs().contains("userPurchase");
			}
		});
		assertEquals(app.getString(R.string.questInProgress),
				((TextView) host.findViewById(R.id.TextOnQuestButtonInmainScreen)).getText().toString());
		assertEquals(GameZoneTest.rating(), ((TextView) host.findViewById(R.id.ScoreTextInAvatar)).getText().toString());
		assertEquals(View.VISIBLE, host.findViewById(R.id.UserPhotoInAvatar).getVisibility());
	}

	@Test
	public void aUserStoredAsInactiveHasHisAchievementsCheckedAgainOnceTheServerFindsHimActive() throws Exception {
		shadowOf(GameZoneTest.login("demo@example.com", "demo123")).getNextStartedActivity();
		// The stored login reply is edited so data.active is the string false, while
		// wasCheckAchive records an earlier check.
		JSONObject stored = new JSONObject(GameZoneTest.prefs().getString("personalData", ""));
		stored.getJSONObject("response").getJSONObject("data").put("active", "false");
		// achievements were checked in an earlier run
		GameZoneTest.prefs().edit().putString("personalData", stored.toString()).putBoolean("wasCheckAchive", true).commit();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CenterFragReserve()).commit();
		// First waits for the page's status request to reach the server; AppHost.drain then lets
		// the calls that follow it finish before the rating request is looked for.
		GameZoneTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.lastRequest("/api/v1/status") != null;
			}
		});
		AppHost.drain();
		assertTrue(StubServer.lastRequest("/api/v1/ratings/get_user_rating") != null);
	}
}
