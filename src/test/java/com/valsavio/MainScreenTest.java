/*
 * Tests the signed-in main screen end to end. Each test signs in through ParseJson against
 * StubServer, which stores "personalData" and "session_id". It then follows launcher → Main2x2 →
 * pager and usually waits until RightFrag's quest card leaves its loading text. The app's requests
 * finish on other threads, so run and waitFor interleave main-looper time with short real sleeps.
 * Every started controller is recorded in opened, so closeAll can stop the pager's physics loop
 * after each test. Quest-server state is set up directly with quest(), which always sends user_id
 * 1001, and questState reaches each entry of STATES.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The main screen (side menu, physics home page, right page) from a signed-in start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * One hour in milliseconds; questState's clock offsets are multiples of it.
	 */
	private static final long H = 3600000L;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The server must be running before signIn or any screen makes a request.
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
	}

	// ---- helpers

	private void signIn() {
		signIn("demo@example.com", "demo123");
	}

	/** Stores what a successful e-mail login stores. */
	private void signIn(String email, String password) {
		try {
			// The whole login reply becomes "personalData", and response.data.session_id is stored
			// beside it. commit() writes synchronously, so the activity launched next sees both.
			// Any failure is rethrown unchecked, so the test stops at the sign-in.
			JSONObject reply = new ParseJson().makeHttpRequest("https://tvchannel.example/api/v2/auth/login/",
					params("email", email, "password", password));
			prefs.edit().putString("personalData", reply.toString()).putString("session_id",
					reply.getJSONObject("response").getJSONObject("data").getString("session_id")).commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Arguments alternate key, value: params("email", "a", "password", "b") gives two pairs. An
	 * odd count throws on the last key.
	 */
	private static List<NameValuePair> params(String... kv) {
		List<NameValuePair> out = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2)
			out.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return out;
	}

	/** A call to the quest server as user 1001; the reply's "response". */
	private static JSONObject quest(boolean post, String path, String... kv) throws Exception {
		List<NameValuePair> p = params(kv);
		// user_id is appended after the caller's pairs, so every quest call acts as user 1001.
		p.add(new BasicNameValuePair("user_id", "1001"));
		String url = Constants.SECOND_IP_ADDRESS + "/api/v1/" + path;
		ParseJson json = new ParseJson();
		// For example, quest(true, "badges/12/get") posts to Constants.SECOND_IP_ADDRESS +
		// "/api/v1/badges/12/get" and returns the reply's "response" object.
		return (post ? json.makePostRequest(url, p) : json.makeHttpRequest(url, p)).getJSONObject("response");
	}

	/**
	 * Every controller started by pager() or host(), in start order; closeAll empties it.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Starts a pager activity as the system would; closeAll() destroys it (its physics loop runs until then). */
	private FirstScreenSlidePagerActivity pager(Intent intent) {
		ActivityController<FirstScreenSlidePagerActivity> c = Robolectric
				.buildActivity(FirstScreenSlidePagerActivity.class, intent).setup();
		opened.add(c);
		// Idling runs what the activity posted during startup before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	@After
	public void closeAll() {
		// Pending background requests are drained before destruction, so replies do not arrive at
		// destroyed screens. Clearing the list lets closeAll be called repeatedly, as
		// questStateTable and the tip tests do, without destroying a controller twice.
		AppHost.drain();
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		opened.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launcher -> Main2x2 -> main pager, as the app starts for a signed-in user. */
	private FirstScreenSlidePagerActivity mainScreen() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Reaches Main2x2 only when signIn or a test stored a login first; the pager intent
		// Main2x2 started is then started by pager().
		Activity main2x2 = AppHost.followNext(AppHost.launch(launch));
		assertTrue(main2x2 instanceof Main2x2);
		return pager(shadowOf(main2x2).getNextStartedActivity());
	}

	/** The main screen once its quest state has arrived (RightFrag's card left "loading"). */
	private FirstScreenSlidePagerActivity loadedMainScreen() {
		final FirstScreenSlidePagerActivity main = mainScreen();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The card shows questLoading until the quest reply is handled; afterwards it
				// holds a quest name or the no-quests text.
				return !text(main, R.id.QuestNameInRightFrag).equals(app.getString(R.string.questLoading));
			}
		});
		// A further 1200 ms of app time passes after the reply before tests assert.
		run(1200);
		return main;
	}

	/** Runs the app's clock for ms in 50 ms slices, giving background requests real time to answer. */
	private static void run(long ms) {
		// Time is rounded up to 50 ms slices: run(1200) is 24 slices and run(30) is one. The 2 ms
		// real sleep per slice gives background threads real time to answer.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void waitFor(Callable<Boolean> condition) {
		// The limit is 15 s of real time. Each poll adds 50 ms of app time and 10 ms of sleep. The
		// timeout's AssertionError is not an Exception, so it passes through unwrapped; only
		// exceptions thrown by the condition get wrapped.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				run(50);
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int page(Activity a) {
		return ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
	}

	/** The pager's fragment at a position. */
	private static Object fragment(Activity a, int position) {
		try {
			// Reads the private fragment list of FragmentStatePagerAdapter by reflection. The
			// pager's adapter must be such an adapter. Positions not yet instantiated hold null,
			// and a position past the list's end throws.
			java.lang.reflect.Field f = android.support.v4.app.FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
			f.setAccessible(true);
			return ((List<?>) f.get(((ViewPager) a.findViewById(R.id.pager)).getAdapter())).get(position);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static FrameLayout world(Activity a) {
		return (FrameLayout) a.findViewById(R.id.mainFrameLayout);
	}

	private static View avatar(Activity a) {
		// The avatar is the parent of its photo view, so moving or hiding that parent moves the
		// whole avatar.
		return (View) world(a).findViewById(R.id.UserPhotoInAvatar).getParent();
	}

	/** The three menu buttons of the home page: left, logo, right. */
	private static List<View> menuButtons(Activity a) {
		List<View> out = new ArrayList<View>();
		// Direct LinearLayout children of the world, in child order; sideButtonsTurnThePager
		// expects three and uses index 0 as left and 2 as right.
		for (int i = 0; i < world(a).getChildCount(); i++)
			if (world(a).getChildAt(i) instanceof LinearLayout)
				out.add(world(a).getChildAt(i));
		return out;
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time equals event time, so each event stands alone; recycle() returns it to the
		// pool once dispatched.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Texts of every dialog shown so far. */
	private static List<String> dialogTexts() {
		List<String> out = new ArrayList<String>();
		// Includes dialogs already dismissed, so a dialog shown and closed during the test still
		// counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			out.addAll(AppHost.texts(d.getWindow().getDecorView()));
		return out;
	}

	private static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Consumes the next started intent; null when nothing was started.
		return i == null ? null : i.getStringExtra("Screen");
	}

	// ---- pager and side menu

	@Test
	public void menuRowsOpenTheirScreens() {
		signIn();
		int[] rows = { R.id.MainMenuTextLeftFrag, R.id.GameZoneTextLeftFrag, R.id.NewsTextLeftFrag,
				R.id.BadgesTextLeftFrag, R.id.SettingsTextLeftFrag, R.id.VideoTextLeftFrag };
		String[] screens = { "mainScreen", "gameZone", "news", "badges", "settings", "video" };
		// Both the news row and the video row must open NewsFrag.
		Class<?>[] pages = { CenterFrag.class, GameZone.class, NewsFrag.class, BadgesFrag.class, SettingsFrag.class,
				NewsFrag.class };
		FirstScreenSlidePagerActivity main = mainScreen();
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i], started.getStringExtra("Screen"));
			assertTrue(main.isFinishing());
			// Each row finishes the main screen and starts a pager that opens at page 1 with that
			// row's fragment.
			FirstScreenSlidePagerActivity screen = pager(started);
			assertEquals(1, page(screen));
			assertEquals(pages[i], fragment(screen, 1).getClass());
			// A "mainScreen" row's new pager is itself a main screen and is reused; for any other
			// row a fresh main screen is launched for the next row.
			main = screens[i].equals("mainScreen") ? screen : mainScreen();
		}
	}

	@Test
	public void backOnTheMenuPageReturnsHome() {
		signIn();
		FirstScreenSlidePagerActivity main = mainScreen();
		assertEquals(1, page(main));
		// From the menu page, Back returns to the home page without finishing; only a second Back
		// on page 1 finishes.
		main.setCurr(0);
		main.onBackPressed();
		assertEquals(1, page(main));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void eightQuickTapsOnTheCowAwardBadge12() throws Exception {
		signIn();
		FirstScreenSlidePagerActivity main = loadedMainScreen();
		View cow = main.findViewById(R.id.CowInMenu);
		Thread.sleep(400); // taps count when they come within 300 ms of the one before (real time)
		for (int i = 0; i < 7; i++)
			cow.performClick();
		assertEquals(View.VISIBLE, cow.getVisibility());
		cow.performClick();
		assertEquals(View.INVISIBLE, cow.getVisibility());
		waitFor(() -> dialogTexts().contains(app.getString(R.string.titleBadge12)));
		ViewGroup slices = (ViewGroup) main.findViewById(R.id.CowFL);
		for (int i = 0; i < slices.getChildCount(); i++)
			if (slices.getChildAt(i) != cow)
				assertEquals(View.GONE, slices.getChildAt(i).getVisibility());
		// The server is checked through a repeated badges/12/get, whose first error code must be
		// 9.
		assertEquals(9, quest(true, "badges/12/get").getJSONArray("errors").getInt(0));
	}

	@Test
	public void aCowBadgeThatArrivesAfterAMenuJumpShowsNothing() throws Exception {
		signIn();
		FirstScreenSlidePagerActivity main = loadedMainScreen();
		View cow = main.findViewById(R.id.CowInMenu);
		// the app's requests run one after another: the badge's request waits until the screen is gone
		final CountDownLatch gate = new CountDownLatch(1);
		// This task occupies the serial executor until the gate opens. Requests the taps queue
		// behind it can therefore only run after the screen is destroyed.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		Thread.sleep(400);
		for (int i = 0; i < 8; i++)
			cow.performClick();
		main.findViewById(R.id.NewsTextLeftFrag).performClick();
		assertTrue(main.isFinishing());
		// The last entry in opened is main's controller, added by pager() inside loadedMainScreen.
		opened.remove(opened.size() - 1).pause().stop().destroy(); // the system closes the finished screen
		// Releases the queued requests, and drain waits for them before the server check.
		gate.countDown();
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		// The same server check as the previous test must hold even though the screen was gone
		// when the request ran.
		assertEquals(9, quest(true, "badges/12/get").getJSONArray("errors").getInt(0));
	}

	/** A plain host with the fragment added, closed after the test. */
	private FragmentActivity host(Fragment fragment) {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		opened.add(c);
		// The fragment goes into android.R.id.content, and the idle after it runs the commit. The
		// host is in opened, so closeAll destroys it.
		c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	@Test
	public void theMenuBuildsItsCowAgainWhenItsViewIsRecreated() {
		LeftFrag menu = new LeftFrag();
		FragmentManager fm = host(menu).getSupportFragmentManager();
		// Detaching and attaching again destroys the fragment's view and builds it anew.
		// executePendingTransactions after each step makes the detach complete before the attach.
		fm.beginTransaction().detach(menu).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(menu).commit();
		fm.executePendingTransactions();
		assertEquals(10, ((ViewGroup) menu.getView().findViewById(R.id.CowFL)).getChildCount());
	}

	@Test
	public void theRightPageOpensOnASavedQuestReplyWithoutStatusOrQuest() {
		// A saved reply with a quest but no status must still let RightFrag build its card; the
		// second reply has a status but no quest object.
		prefs.edit().putString("questResponce", "{\"quest\":{\"name\":\"Hunt for the frame\",\"image_url\":\"\"}}")
				.putString("currentServerDate", "2030-01-01T12:00:00").commit();
		assertNotNull(host(new RightFrag()).findViewById(R.id.QuestRowInRightFrag));
		prefs.edit().putString("questResponce", "{\"status\":\"future_quest_subscribed\"}").commit();
		FragmentActivity host = host(new RightFrag());
		assertEquals(View.VISIBLE, host.findViewById(R.id.QuestRowInRightFrag).getVisibility());
		assertEquals(View.VISIBLE, host.findViewById(R.id.CountdownRowInRightFrag).getVisibility());
	}

	// ---- home page

	@Test
	public void sideButtonsTurnThePager() {
		signIn();
		FirstScreenSlidePagerActivity main = loadedMainScreen();
		List<View> buttons = menuButtons(main);
		assertEquals(3, buttons.size());
		buttons.get(0).performClick();
		// 800 ms of app time lets the page scroll finish before the current item is read.
		run(800);
		assertEquals(0, page(main));
		main.setCurr(1);
		buttons.get(2).performClick();
		run(800);
		assertEquals(2, page(main));
	}

	@Test
	public void avatarShowsPhotoRatingAndBadgeCount() throws Exception {
		signIn();
		java.io.File photo = new java.io.File(app.getCacheDir(), "me.png");
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		// An 8×8 PNG is uploaded with badge 3, and the reply is stored as the login, so the screen
		// must show that picture, not a placeholder.
		bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photo));
		JSONObject reply = new ParseJson().UpdateUserData("http://tvapp.example/api/v2/user/", params("badge", "3"),
				photo.getPath(), prefs.getString("session_id", ""));
		// a returning user whose achievements were checked before: nothing changes rating or badges meanwhile
		prefs.edit().putString("personalData", reply.toString()).putBoolean("wasCheckAchive", true).commit();
		final FirstScreenSlidePagerActivity main = loadedMainScreen();
		final ImageView photoView = (ImageView) world(main).findViewById(R.id.UserPhotoInAvatar);
		// Width 8 identifies the uploaded bitmap once the photo has loaded in the background.
		waitFor(() -> photoView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth() == 8);
		// PersonalData reports the stored photo path with a ".jpg" ending, even though a PNG was
		// uploaded.
		assertTrue(new PersonalData(app).getPhoto().endsWith(".jpg"));
		assertEquals("1000", text(main, R.id.ScoreTextInAvatar));
		assertEquals("3", text(main, R.id.BaidgNumberInAvatar));
		assertEquals(View.VISIBLE, avatar(main).getVisibility());
	}

	/** Positions of a view over the next steps of the home page's physics, one per 10 ms. */
	private static float[][] track(View v, int steps) {
		float[][] out = new float[steps][];
		for (int i = 0; i < steps; i++) {
			// Each sample comes after 10 ms of looper time, so 60 steps cover 600 ms of physics.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			out[i] = new float[] { v.getX(), v.getY() };
		}
		return out;
	}

	@Test
	public void flungBodiesMoveAndBounceOffEdgesAndEachOther() {
		signIn();
		FirstScreenSlidePagerActivity main = loadedMainScreen();
		View avatar = avatar(main);
		View circle = world(main).findViewWithTag(1111101);
		// x and y are the avatar's centre in the world's coordinates, and the same values are sent
		// as event coordinates.
		float size = avatar.getWidth(), x = avatar.getX() + size / 2, y = avatar.getY() + size / 2;
		// held still for a while first, then flung to the left: it moves left, meets the left edge and comes back
		touch(avatar, MotionEvent.ACTION_DOWN, x, y);
		// The avatar is held in place for 900 ms of real time with repeated MOVEs; each loop also
		// runs 50 ms of app time.
		for (long end = System.currentTimeMillis() + 900; System.currentTimeMillis() < end; run(50))
			touch(avatar, MotionEvent.ACTION_MOVE, x, y);
		touch(avatar, MotionEvent.ACTION_MOVE, x - 150, y);
		touch(avatar, MotionEvent.ACTION_UP, x - 150, y);
		float[][] path = track(avatar, 60);
		// turn is the sample with the smallest x, the point where the avatar stops going left.
		int turn = 0;
		for (int i = 1; i < path.length; i++)
			if (path[i][0] < path[turn][0])
				turn = i;
		// The turning point must lie more than 20 px left of the starting left edge but not past
		// -5. Example: with size 100 and centre 300, the start is 250, so the turn must be in [-5,
		// 230).
		assertTrue(path[turn][0] < x - size / 2 - 20 && path[turn][0] >= -5);
		assertTrue(path[path.length - 1][0] > path[turn][0] + 20);
		// The vertical position at the turn stays within 1 px of the start, so the fling moved
		// only sideways.
		assertEquals(y - size / 2, path[turn][1], 1);
		// fling down onto the quest circle below: the circle is pushed away, the avatar bounces back
		run(3000);
		float circleY = circle.getY();
		x = avatar.getX() + size / 2;
		y = avatar.getY() + size / 2;
		touch(avatar, MotionEvent.ACTION_DOWN, x, y);
		// A single MOVE toward the circle's centre, 150 px below, with no UP, pushes the avatar
		// down onto the circle.
		touch(avatar, MotionEvent.ACTION_MOVE, circle.getX() + circle.getWidth() / 2, y + 150);
		// lowest tracks the largest y reached, the deepest point of the fall; moved tracks the
		// circle's largest shift.
		float lowest = 0, moved = 0;
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			lowest = Math.max(lowest, avatar.getY());
			moved = Math.max(moved, Math.abs(circle.getY() - circleY));
		}
		assertTrue(moved > 10);
		// Ending more than 20 px above its deepest point shows the avatar bounced back up.
		assertTrue(avatar.getY() < lowest - 20);
	}

	// ---- quest state on the home page and the right page

	private static final String[] STATES = { "no_quests", "future_quest_not_subscribed", "future_quest_subscribed",
			"not_participating_in_current_quest", "participating_in_current_quest", "wait_for_tasks",
			"finished_wait_for_award", "finished_awarded" };

	/** Puts the quest server into a state for user 1001 (registered unless no_quests). */
	private void questState(String state) throws Exception {
		StubServer.reset();
		// Server-clock offsets per state, in STATES order.
		long[] offsets = { -72 * H, -24 * H, -24 * H, 0, 0, 0, 30 * H, 50 * H };
		// An unknown state gives -1 and fails at offsets[i] after sign-in.
		int i = java.util.Arrays.asList(STATES).indexOf(state);
		signIn();
		if (i > 0)
			assertEquals(200, quest(true, "users", "nick", "DEMO").getInt("status"));
		// Only future_quest_subscribed applies while the clock is 24 h early; the other states
		// that apply do so at offset 0.
		StubServer.setClockOffsetMillis(i == 2 ? offsets[i] : 0);
		if (i == 2 || (i >= 4 && i <= 6))
			assertEquals(200, quest(true, "quests/1/apply").getInt("status"));
		// wait_for_tasks answers tasks 11 to 15 before its offset is set.
		if (i == 5) {
			quest(true, "tasks/11", "answer", "2x2");
			quest(true, "tasks/12", "answer", "4");
			quest(true, "tasks/13", "options[]", "Monday", "options[]", "Tuesday", "options[]", "Wednesday",
					"options[]", "Friday");
			quest(true, "tasks/14", "answer", "");
			quest(true, "tasks/15", "answer", "cartoon");
		}
		// The final offset places the user's quest in the requested state. Example:
		// finished_wait_for_award registers, applies at 0, then moves the clock to +30 h.
		StubServer.setClockOffsetMillis(offsets[i]);
		if (i > 0)
			assertEquals(state, quest(false, "status").getJSONObject("data").getString("status"));
	}

	@Test
	public void questStateTable() throws Exception {
		// circle text (a string id; 0: the quest's name; -1: no circle), circle tap (a screen; "2": the right page),
		// card row text (0: none), countdown shown, card tap
		Object[][] table = {
				{ -1, null, 0, false, null },
				{ 0, "questInfo", 0, true, "questInfo" },
				{ R.string.futureQuest, "2", 0, true, "questInfo" },
				{ R.string.questInProgress, "questInfo", R.string.questStartAcceptParticipationInRightFrag, false, "questInfo" },
				{ R.string.performsQuestTask, "questTask", R.string.questStartClickForexecuteTaskInRightFrag, false, "questTask" },
				{ R.string.waitQuestTask, "2", R.string.leftBeforeNextTaskRow, true, "questInfo" },
				{ R.string.waitAwards, "2", R.string.leftBeforeAwardsRow, true, "questInfo" },
				{ R.string.seeQuestResult, "questInfo", 0, false, "questInfo" } };
		for (int i = 0; i < STATES.length; i++) {
			String state = STATES[i];
			// Screens from the previous state are destroyed before questState resets the server.
			closeAll();
			questState(state);
			FirstScreenSlidePagerActivity main = loadedMainScreen();
			View circle = world(main).findViewWithTag(1111101);
			int circleText = (Integer) table[i][0];
			// -1 means no visible circle and the noQuests text on the right page; the remaining
			// columns are not checked.
			if (circleText == -1) {
				assertTrue(state, circle == null || circle.getVisibility() != View.VISIBLE);
				assertEquals(app.getString(R.string.noQuests), text(main, R.id.QuestNameInRightFrag));
				continue;
			}
			// state is the assertion message, so a failure names the row.
			assertEquals(state, circleText == 0 ? "Hunt for the frame" : app.getString(circleText),
					text(main, R.id.quest_status_TextView));
			assertEquals(state, "Hunt for the frame", text(main, R.id.QuestNameInRightFrag));
			if ((Integer) table[i][2] != 0)
				assertEquals(state, app.getString((Integer) table[i][2]), text(main, R.id.LeftBeforeTheQuestStartRowInRightFrag));
			if (i == 7)
				assertEquals(app.getString(R.string.seeQuestResult), text(main, R.id.QuestRowInRightFrag));
			View countdown = main.findViewById(R.id.CountdownRowInRightFrag);
			// The countdown counts as shown only when visible and formatted exactly as HH:MM:SS.
			assertEquals(state, table[i][3], countdown.getVisibility() == View.VISIBLE
					&& text(main, R.id.CountdownRowInRightFrag).matches("\\d\\d:\\d\\d:\\d\\d"));
			if (i == 1) { // 23 hours to the start, running
				String left = text(main, R.id.CountdownRowInRightFrag);
				// 23 h minus the time already run gives "22:5x…" or exactly "23:00:00".
				assertTrue(left, left.startsWith("22:5") || left.equals("23:00:00"));
				run(2000);
				// Fixed-width digits make string order match time order, so a smaller string means
				// the countdown moved on.
				assertTrue(text(main, R.id.CountdownRowInRightFrag).compareTo(left) < 0);
			}
			// a tap on the circle
			tap(circle);
			// "2" means the tap turns the pager to the right page and starts no screen.
			if (table[i][1].equals("2")) {
				run(800);
				assertEquals(state, 2, page(main));
				assertNull(state, next(main));
			} else {
				Intent started = shadowOf(main).getNextStartedActivity();
				assertEquals(state, table[i][1], started.getStringExtra("Screen"));
				// The task passed to the task screen must be task 11.
				if (i == 4)
					assertEquals(11, new JSONObject(started.getStringExtra("task")).getInt("id"));
			}
			// a tap on the right page's card
			main.findViewById(R.id.QuestBackgroundInRightFrag).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(state, table[i][4], started.getStringExtra("Screen"));
			if (i == 4)
				assertEquals(11, new JSONObject(started.getStringExtra("task")).getInt("id"));
		}
	}

	@Test
	public void unknownUserIsRegisteredOnTheQuestServerAndAskedAgain() throws Exception {
		signIn();
		// Before the app runs, the status call for user 1001 returns error 5.
		assertEquals(5, quest(false, "status").getJSONArray("errors").getInt(0));
		FirstScreenSlidePagerActivity main = loadedMainScreen();
		// After loading, the app has registered the user, and the circle reads questInProgress.
		assertEquals(app.getString(R.string.questInProgress), text(main, R.id.quest_status_TextView));
		// the server now knows the user with the profile the app sent
		assertEquals(200, quest(true, "quests/1/apply").getInt("status"));
		// The profile the app sent on registration carries the nickname DEMO.
		assertTrue(quest(false, "quests/1/players").getJSONArray("data").toString().contains("\"nick\":\"DEMO\""));
	}

	@Test
	public void tipOverlayShowsOnceForEachUser() throws Exception {
		signIn();
		FirstScreenSlidePagerActivity main = loadedMainScreen();
		final View overlay = main.findViewById(R.id.layoutForBlureInCenter);
		waitFor(() -> overlay.getVisibility() == View.VISIBLE);
		assertTrue(AppHost.texts(overlay).contains(text(main, R.id.tipTextInCenter)));
		// 1100 ms passes before the click that closes the overlay.
		run(1100);
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		// The "seen" flag is stored in a preferences file named after the user id, "1001", so it
		// applies per user.
		assertTrue(app.getSharedPreferences("1001", 0).contains("CenterFragTip"));
		closeAll();
		main = loadedMainScreen();
		assertFalse(main.findViewById(R.id.layoutForBlureInCenter).isShown());
		// another user sees it
		closeAll();
		// A second account is registered and signed in; its own flag is missing, so the overlay
		// shows again.
		new ParseJson().makePostRequest("https://tvchannel.example/api/v2/auth/reg/",
				params("email", "second@example.com", "password", "pw12345", "nickname", "SECOND"));
		signIn("second@example.com", "pw12345");
		final View other = loadedMainScreen().findViewById(R.id.layoutForBlureInCenter);
		waitFor(() -> other.getVisibility() == View.VISIBLE);
	}

	@Test
	public void pushMessagePassedInShowsInADialog() {
		signIn();
		// The push payload is a JSON string under "com.parse.Data"; opening it starts an activity
		// from the application context, which is read from the application's shadow.
		new Receiver().onPushOpen(app, new Intent().putExtra("com.parse.Data", "{\"alert\":\"New episode tonight\"}"));
		pager(shadowOf(app).getNextStartedActivity());
		assertTrue(dialogTexts().contains("New episode tonight"));
	}

	@Test
	public void guestWithoutAnEmailAccountIsAskedToTieIt() {
		// Only a social login is stored, with no "personalData", and Main2x2 is launched directly.
		prefs.edit().putString("social_name", "vk").putString("social_id", "id777").commit();
		Activity entry = AppHost.launch(new Intent(app, Main2x2.class));
		pager(shadowOf(entry).getNextStartedActivity());
		run(1500);
		assertTrue(dialogTexts().contains(app.getString(R.string.tieAccountInAlert)));
	}

	@Test
	public void badge1AndNewProfileAchievementsAddRatingWithADialog() throws Exception {
		signIn();
		final FirstScreenSlidePagerActivity main = loadedMainScreen();
		// profile achievements met by the demo user: download 250, nickname 50, sendname 150, last_name 50,
		// birthdate 50, sex 50, city 50
		waitFor(() -> text(main, R.id.ScoreTextInAvatar).equals("1650"));
		List<String> shown = dialogTexts();
		assertTrue(shown.contains(app.getString(R.string.titleBadge1)));
		assertTrue(shown.contains(app.getString(R.string.scoreYouGotInAlert) + " 650 " + app.getString(R.string.scoreInAlert)
				+ " " + app.getString(R.string.ratingWord)));
		Callable<JSONObject> serverUser = () -> new ParseJson().makeHttpRequest("http://tvapp.example/api/v2/user/",
				params("session_id", prefs.getString("session_id", ""))).getJSONObject("response").getJSONObject("data");
		// The server's user record is polled until the badge is saved, then its rating must match
		// the screen.
		waitFor(() -> serverUser.call().getInt("badge") == 1);
		assertEquals(1650, serverUser.call().getInt("rating"));
		assertEquals(9, quest(true, "badges/1/get").getJSONArray("errors").getInt(0));
		// Repeated requests for badge 1 and the nickname rating must return error codes 9 and 7.
		assertEquals(7, quest(true, "ratings/add_user_rating", "action_name", "nickname").getJSONArray("errors").getInt(0));
	}

	// ---- right page

	@Test
	public void purchasedToolsAndPongAppearWithTheArIcon() throws Exception {
		signIn();
		// Registers user 1001 without a nickname, then records two purchases before the screen
		// loads.
		quest(true, "users");
		quest(true, "payments/add_user_payment", "payment_name", "pong");
		quest(true, "payments/add_user_payment", "payment_name", "photoeditor");
		final FirstScreenSlidePagerActivity main = loadedMainScreen();
		waitFor(() -> main.findViewById(222) != null && main.findViewById(111) != null);
		// The view with id 222 must sit in the arcade scroll view, and 111 and 333 in the tools
		// scroll view.
		assertEquals(R.id.arcadsScrollView, ((View) main.findViewById(222).getParent()).getId());
		assertEquals(R.id.toolsScrollView, ((View) main.findViewById(111).getParent()).getId());
		assertEquals(R.id.toolsScrollView, ((View) main.findViewById(333).getParent()).getId());
	}

	@Test
	public void longPressMovesAnIconToTheHomePageAndALongPressThereSendsItBack() {
		signIn();
		final FirstScreenSlidePagerActivity main = loadedMainScreen();
		// Turns to the right page, where the view with id 333 holds the icon that is long-pressed.
		main.setCurr(2);
		run(800);
		((ViewGroup) main.findViewById(333)).getChildAt(0).performLongClick();
		run(1600);
		assertEquals(1, page(main));
		assertNull(main.findViewById(333));
		final View icon = world(main).findViewWithTag(R.drawable.ar_icon_push);
		assertNotNull(icon);
		// After the move, 333 is removed from the right page, the icon is in the world tagged
		// ar_icon_push, and arIconInCenter holds 2.
		assertEquals(2, prefs.getInt("arIconInCenter", 0));
		// held still on the home page: it goes back
		touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
		// A MOVE at the same point is sent on every poll, so the icon is held still until
		// arIconInCenter becomes -1.
		waitFor(() -> {
			touch(icon, MotionEvent.ACTION_MOVE, 5, 5);
			return prefs.getInt("arIconInCenter", 0) == -1;
		});
		run(1600);
		assertEquals(2, page(main));
		assertNull(world(main).findViewWithTag(R.drawable.ar_icon_push));
		assertEquals(R.id.toolsScrollView, ((View) main.findViewById(333).getParent()).getId());
		// Default -5 makes sure 0 was actually stored when the icon returned.
		assertEquals(0, prefs.getInt("arIconInCenter", -5));
	}

	@Test
	public void rightPageTipShowsInTwoStepsOnce() {
		signIn();
		FirstScreenSlidePagerActivity main = loadedMainScreen();
		final View layer = main.findViewById(R.id.layoutForBlureInRFrag);
		View tapArea = main.findViewById(R.id.viewForBlureInRFrag);
		waitFor(() -> layer.getVisibility() == View.VISIBLE);
		assertTrue(AppHost.texts(layer).contains(text(main, R.id.tipTextInRFrag)));
		// without purchases only the AR icon is there
		assertNull(main.findViewById(111));
		assertNull(main.findViewById(222));
		assertNotNull(main.findViewById(333));
		run(1100);
		tap(tapArea);
		assertEquals(app.getString(R.string.tipTwoInRFrag), text(main, R.id.tipTextInRFrag));
		// A tap right after the second tip appears leaves the layer up; only after another 1100 ms
		// does a tap close it.
		tap(tapArea);
		assertEquals(View.VISIBLE, layer.getVisibility());
		run(1100);
		tap(tapArea);
		assertEquals(View.GONE, layer.getVisibility());
		// As on the home page, the flag is stored in the "1001" preferences file, and a relaunch
		// must not show the layer.
		assertTrue(app.getSharedPreferences("1001", 0).contains("RFragTip"));
		closeAll();
		main = loadedMainScreen();
		assertFalse(main.findViewById(R.id.layoutForBlureInRFrag).isShown());
	}
}
