/*
 * Drives the app from its real launcher intent under Robolectric. The first screen checks the
 * "personalData" entry in the "mysettings" preferences and goes on either to the onboarding slider
 * or to Main2x2, which forwards to the pager. Slider tests feed synthetic MotionEvents into the
 * slider's container and advance the main looper so that snapping animations finish. They then
 * read the slide resting at left margin zero and the picture at full alpha. Entry-screen tests
 * click buttons, read the next started intent from the shadow, and pass network-login results back
 * through AppHost.resultOf.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Launch, onboarding slider and the entry screen (Main2x2), run as the system starts them. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndEntryTest {
	/**
	 * The Robolectric application, reset for every test by the runner;
	 * firstRunOpensTheOnboardingSlider relies on no "personalData" being stored yet.
	 */
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The same preferences file the launched activities read, so a value written here before
		// launching changes which path the app takes.
		prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the launch intent from the manifest instead of naming the activity, and asserts it
	 * targets FirstMain2x2 before AppHost.launch starts it.
	 */
	private Activity launcher() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(FirstMain2x2.class.getName(), launch.getComponent().getClassName());
		return AppHost.launch(launch);
	}

	@Test
	public void firstRunOpensTheOnboardingSlider() {
		Activity first = launcher();
		// On a first run the launch activity finishes itself at once; the activity it started is
		// the slider.
		assertTrue(first.isFinishing());
		assertTrue(AppHost.followNext(first) instanceof FirstSlider);
	}

	@Test
	public void storedSignInGoesThroughMain2x2ToTheMainPager() {
		// A stored "personalData" reply with status 200 is what the launch path treats as a
		// signed-in user, so it skips the slider.
		prefs.edit().putString("personalData", "{\"status\":200}").apply();
		Activity main = AppHost.followNext(launcher());
		assertTrue(main instanceof Main2x2);
		Intent pager = shadowOf(main).getNextStartedActivity();
		assertEquals(FirstScreenSlidePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals("mainScreen", pager.getStringExtra("Screen"));
		assertEquals(2, pager.getIntExtra("CurrentItem", -1));
		assertTrue(main.isFinishing());
	}

	// ---- onboarding ----

	private FirstSlider slider;
	/**
	 * Shared by every event of one gesture so the container sees DOWN, the MOVEs and UP as a
	 * single touch sequence; drag() and the tap test set it anew.
	 */
	private long downTime;

	private void touch(int action, float x) {
		// Only x varies; y stays at 100, so every gesture here is purely horizontal.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0);
		slider.findViewById(R.id.mainConteiner).dispatchTouchEvent(e);
	}

	/** A drag through the given x positions, then release, then the snapping animation. */
	private void drag(float... xs) {
		// Each MOVE is followed by 50 ms of looper time, so the events carry rising timestamps
		// from which a speed can be derived. The first MOVE repeats the DOWN position. Example:
		// drag(300, 250, 100) travels 200 px to the left over about 150 ms, which advances one
		// slide.
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, xs[0]);
		for (float x : xs) {
			touch(MotionEvent.ACTION_MOVE, x);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		touch(MotionEvent.ACTION_UP, xs[xs.length - 1]);
		// Two seconds of looper time let the snap animation end before any assertion reads margins
		// or alphas.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The title of the slide at rest in the middle and the picture fully shown. */
	private String shownTitle() {
		FrameLayout texts = (FrameLayout) slider.findViewById(R.id.layoutForTextView);
		for (int i = 0; i < texts.getChildCount(); i++) {
			View slide = texts.getChildAt(i);
			// Only the slide at rest has left margin 0; while an animation is under way no slide
			// may qualify, and the method returns null.
			if (((FrameLayout.LayoutParams) slide.getLayoutParams()).leftMargin == 0)
				return ((TextView) ((LinearLayout) slide).getChildAt(0)).getText().toString();
		}
		return null;
	}

	private int shownPicture() {
		FrameLayout pictures = (FrameLayout) slider.findViewById(R.id.layoutForPicture);
		for (int i = 0; i < pictures.getChildCount(); i++) {
			View v = pictures.getChildAt(i);
			// The picture is fully shown only when its alpha is exactly 1; pictures that are half
			// faded are skipped, and 0 means none qualified.
			if (v instanceof ImageView && v.getAlpha() == 1f)
				return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
		}
		return 0;
	}

	@Test
	public void swipingMovesThroughTheFiveSlides() {
		slider = AppHost.followNext(launcher());
		assertEquals(app.getString(R.string.slideOneTitle), shownTitle());
		assertEquals(R.drawable.start1, shownPicture());
		// A leftward drag advances one slide; a rightward drag such as 20 → 220 goes back one.
		drag(300, 250, 100);
		assertEquals(app.getString(R.string.slideTwoTitle), shownTitle());
		assertEquals(R.drawable.start2, shownPicture());
		drag(20, 70, 220);
		assertEquals(app.getString(R.string.slideOneTitle), shownTitle());
		drag(20, 70, 220); // no slide before the first
		assertEquals(app.getString(R.string.slideOneTitle), shownTitle());
		// Four leftward swipes from slide one land on slide five.
		for (int i = 0; i < 4; i++)
			drag(300, 250, 100);
		assertEquals(app.getString(R.string.slideFiveTitle), shownTitle());
		assertEquals(R.drawable.start5, shownPicture());
	}

	@Test
	public void aTapAfterAFlingStaysOnTheSlide() {
		slider = AppHost.followNext(launcher());
		drag(300, 250, 100);
		assertEquals(app.getString(R.string.slideTwoTitle), shownTitle());
		// A fresh down time makes the tap a new gesture; DOWN and UP at one x with no MOVE must
		// not turn the page.
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 200);
		touch(MotionEvent.ACTION_UP, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(app.getString(R.string.slideTwoTitle), shownTitle());
		assertEquals(R.drawable.start2, shownPicture());
	}

	/** The intro pager's pages, recreated by the system (a rotation), show the same slides. */
	@Test
	public void introPagesKeepTheirSlidesWhenTheScreenIsRecreated() {
		// Page count 5, opened at item 3; after recreation the pager's child pages must carry
		// exactly the first_slide_2, first_slide_3 and first_slide_4 backgrounds, compared as a
		// set so child order does not matter.
		Intent intent = new Intent(app, FirstScreenSlidePagerActivity.class).putExtra("Screen", "firstScreen")
				.putExtra("num_pages", 5).putExtra("CurrentItem", 3);
		ActivityController<FirstScreenSlidePagerActivity> pager = Robolectric
				.buildActivity(FirstScreenSlidePagerActivity.class, intent).setup();
		// Recreation goes through saving and restoring instance state, as a rotation does.
		pager.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pages = (ViewGroup) pager.get().findViewById(R.id.pager);
		Set<Integer> shown = new HashSet<Integer>();
		for (int i = 0; i < pages.getChildCount(); i++)
			shown.add(shadowOf(pages.getChildAt(i).findViewById(R.id.ScrollViewContent).getBackground())
					.getCreatedFromResId());
		assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.first_slide_2,
				R.drawable.first_slide_3, R.drawable.first_slide_4)), shown);
	}

	@Test
	public void lastSlideShowsTheTipOnceAndDraggingItAwayOpensMain2x2() {
		slider = AppHost.followNext(launcher());
		for (int i = 0; i < 4; i++)
			drag(300, 250, 100);
		View tip = slider.findViewById(R.id.layoutForBlure);
		drag(300, 200, 300, 200, 300, 200, 300, 200); // a long back-and-forth drag that stays on the last slide
		// A final local for the anonymous Callable to read; AppHost.waitUntil polls it with a
		// limit of 10000.
		final View shownTip = tip;
		AppHost.waitUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shownTip.getVisibility() == View.VISIBLE;
			}
		}, 10000);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// The tip shows together with a blurred picture in viewForBlure.
		assertNotNull(((ImageView) slider.findViewById(R.id.viewForBlure)).getDrawable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		drag(300, 350, 300); // too short for the tip
		AppHost.settle(300);
		assertEquals(View.GONE, tip.getVisibility());
		// Nothing was started and the slider stays on slide five, so a short drag neither opens
		// the next screen nor shows the tip again.
		assertNull(shadowOf(slider).getNextStartedActivity());
		assertEquals(app.getString(R.string.slideFiveTitle), shownTitle());

		// A 1000 px leftward drag from the last slide opens Main2x2 and finishes the slider.
		drag(1000, 800, 400, 0);
		assertTrue(AppHost.followNext(slider) instanceof Main2x2);
		assertTrue(slider.isFinishing());
	}

	// ---- entry screen ----

	private Main2x2 entry() {
		// Builds Main2x2 through create, start and resume directly, bypassing the launcher and its
		// preference check.
		return Robolectric.buildActivity(Main2x2.class).setup().get();
	}

	private String clickAndNext(Activity a, int id) {
		a.findViewById(id).performClick();
		// Consumes the next started intent, so successive calls each see only the activity started
		// by their own click.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void entryButtonsOpenTheirScreens() {
		Main2x2 main = entry();
		assertEquals(Login2x2.class.getName(), clickAndNext(main, R.id.main2x2LoginEmail));
		assertEquals(Registrations.class.getName(), clickAndNext(main, R.id.main2x2Registration));
		assertEquals(LoginInVK.class.getName(), clickAndNext(main, R.id.main2x2LoginVK));
		assertEquals(LoginInFB.class.getName(), clickAndNext(main, R.id.main2x2LoginFB));
		assertEquals(LoginInTW.class.getName(), clickAndNext(main, R.id.main2x2LoginTW));
	}

	@Test
	public void networkSignInStoresTheAccountAndOpensThePager() {
		Main2x2 main = entry();
		main.findViewById(R.id.main2x2LoginVK).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// The network-login activity is started with typeRequest "login".
		assertEquals("login", started.getStringExtra("typeRequest"));
		Activity vk = AppHost.launch(started);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Searches the dialog's whole view tree, because the account field is the dialog's only
		// EditText that the test can reach.
		EditText accountId = findEditText(dialog.getWindow().getDecorView());
		accountId.setText("id777");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs work posted by the button before the finishing check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(vk.isFinishing());
		// Delivers the finished login activity's result to Main2x2, which then stores social_name
		// and social_id and starts the pager.
		AppHost.resultOf(main, vk, started);
		assertEquals("vk", prefs.getString("social_name", null));
		assertEquals("id777", prefs.getString("social_id", null));
		Intent pager = shadowOf(main).getNextStartedActivity();
		assertEquals(FirstScreenSlidePagerActivity.class.getName(), pager.getComponent().getClassName());
	}

	@Test
	public void cancelledNetworkSignInStoresNothing() {
		Main2x2 main = entry();
		main.findViewById(R.id.main2x2LoginFB).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		Activity fb = AppHost.launch(started);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancel still finishes the login activity, but Main2x2 must store no social keys, start
		// nothing and stay open.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fb.isFinishing());
		AppHost.resultOf(main, fb, started);
		assertFalse(prefs.contains("social_id"));
		assertFalse(prefs.contains("social_name"));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree has
	 * none.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}
}
