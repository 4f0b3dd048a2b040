/*
 * Drives the Pong activity under Robolectric against the server that AppHost starts before each
 * test, launching GamePong directly and reading its field's children by position. Touches are
 * dispatched straight to the field and ball views. Each 2 ms advance of the main looper's clock
 * counts as one frame of play. Helpers read positions from layout margins, close dialogs by their
 * text, and play whole games toward a chosen win or loss. Login, preferences, server queries and
 * dialog checks come from GameZoneTest's static helpers, and AppHost.drain runs after every test.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pong, started as the game zone starts it once the game is bought, by a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class GamePongTest {
	/**
	 * Both fields are set by start(); each test must call it before paddle, ball, score or play
	 * are used.
	 */
	private GamePong pong;
	private FrameLayout field;

	@Before
	public void setUp() {
		AppHost.startServer();
	}

	private void start() {
		pong = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), GamePong.class));
		// The game's views sit in this container in a fixed child order, which paddle() and ball()
		// index into.
		field = (FrameLayout) pong.findViewById(R.id.mainPongConteiner);
	}

	// the field's children: level texts, the player's paddle, 2x2's paddle, the ball
	private View paddle() {
		// Index 1 is the player's paddle in the order listed above; adding or reordering the
		// field's children breaks this and ball().
		return field.getChildAt(1);
	}

	private View ball() {
		return field.getChildAt(3);
	}

	private static int left(View v) {
		// Positions are compared as left and top margins, so the assertions rely on the game
		// placing its views through these layout params.
		return ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin;
	}

	private static int top(View v) {
		return ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin;
	}

	private String score() {
		return ((TextView) pong.findViewById(R.id.gameScoresRow)).getText().toString();
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, and meta state is 0; the event goes straight to
		// the view, bypassing hit testing.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tapBall() {
		// Down then up at the same point is a tap, which launches a resting ball; a move after
		// down is a drag, which the tests use to aim it.
		touch(ball(), MotionEvent.ACTION_DOWN, 10, 10);
		touch(ball(), MotionEvent.ACTION_UP, 10, 10);
	}

	private void frame() {
		// Advances the looper's clock 2 ms and runs whatever the game has posted for that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
	}

	/** Closes the shown dialog that holds the text. */
	private void close(String text) {
		// Only dialogs still showing are checked, and the first whose collected texts contain the
		// text is the one closed.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && AppHost.texts(d.getWindow().getDecorView()).contains(text)) {
				d.findViewById(R.id.myDialogOk).performClick();
				// Idling lets the OK handler and whatever it triggers, such as the next level's
				// intro dialog, run before the caller checks state.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Failing here pins a missing dialog to the step that expected it.
		throw new AssertionError("no dialog " + text);
	}

	/**
	 * Plays until a game ends: relaunches a ball that stopped; to win, the paddle meets the ball off centre
	 * so it flies sideways past 2x2, to lose it keeps away from the ball.
	 */
	private void play(boolean win) {
		// The screen width stands in for the field width when choosing a side.
		int width = field.getResources().getDisplayMetrics().widthPixels;
		int lastTop = -1;
		// The bound is 200000 frames, about 400 s of looper time, after which the score is
		// reported.
		for (int i = 0; i < 200000; i++) {
			if (GameZoneTest.shown(pong.getString(win ? R.string.pong_win_message : R.string.pong_looze_message)))
				return;
			// The opposite ending showing first fails at once instead of looping until the bound.
			assertFalse(GameZoneTest.shown(pong.getString(win ? R.string.pong_looze_message : R.string.pong_win_message)));
			View ball = ball();
			// Ball centre: for a left margin of 200 and a width of 40 this gives 220.
			float centre = left(ball) + ball.getLayoutParams().width / 2f;
			// To win, with width 720 and centre 500, the finger goes to 465: 35 px toward the
			// middle, so the ball meets the paddle's outer half. To lose, with centre 100, the
			// finger goes to 700, the far side.
			float finger = win ? centre - (centre > width / 2 ? 35 : -35) : (centre < width / 2 ? width - 20 : 20);
			touch(field, MotionEvent.ACTION_MOVE, finger, 300);
			if (top(ball) == lastTop) // at rest, or held by the paddle on level 10
				tapBall();
			// Kept so the next frame can tell a ball whose top has not changed.
			lastTop = top(ball);
			frame();
		}
		throw new AssertionError("no end of game, score " + score());
	}

	@After
	public void drain() {
		AppHost.drain();
	}

	@Test
	public void levelIntroTapOrDragLaunchesThePaddleFollowsAndPointsCount() {
		GameZoneTest.login("demo@example.com", "demo123");
		start();
		assertTrue(GameZoneTest.shown(pong.getString(R.string.pong_message_level_1)));
		close(pong.getString(R.string.pong_message_level_1));
		assertEquals(pong.getString(R.string.pong_title_level_1),
				((TextView) pong.findViewById(R.id.gameLevelName)).getText().toString());
		assertEquals("0:0", score());

		// the paddle follows the finger
		touch(field, MotionEvent.ACTION_MOVE, 100, 300);
		// The paddle is centred on the finger: with a width of 80 and the finger at 100 its left
		// margin is 60.
		assertEquals(100 - paddle().getLayoutParams().width / 2, left(paddle()));

		// a tap launches the ball: up and to the right
		int x = left(ball()), y = top(ball());
		tapBall();
		frame();
		// One frame after the tap the ball is right of and above where it rested.
		assertTrue(left(ball()) > x && top(ball()) < y);

		// the rally ends with a point, and the ball waits at its start
		while (score().equals("0:0"))
			frame();
		assertTrue(score(), score().equals("1:0") || score().equals("0:1"));
		frame();
		// A frame after the point the ball is back at its starting spot, and a further frame shows
		// it stays there until launched.
		assertEquals(x, left(ball()));
		assertEquals(y, top(ball()));
		frame();
		assertEquals(y, top(ball()));

		// a drag launches it the way it is dragged: down and to the left
		touch(ball(), MotionEvent.ACTION_DOWN, 50, 50);
		// From (50,50) to (20,80) is a drag of -30 in x and +30 in y: left and down.
		touch(ball(), MotionEvent.ACTION_MOVE, 20, 80);
		frame();
		assertTrue(left(ball()) < x && top(ball()) > y);

		// The title's left button finishes the game.
		pong.findViewById(R.id.LeftButtonInTitle).performClick();
		assertTrue(pong.isFinishing());
	}

	@Test
	public void aLossReplaysTheLevelAndAWinAddsPointsAndStoresTheNextLevel() {
		GameZoneTest.login("demo@example.com", "demo123");
		// Rating before play, read from local data; a loss must leave it alone and a win must add
		// 50.
		final int before = Integer.parseInt(GameZoneTest.rating());
		start();
		close(pong.getString(R.string.pong_message_level_1));

		play(false);
		// Closing the loss message replays level 1: its intro reappears, the score resets and the
		// stored level stays 1.
		close(pong.getString(R.string.pong_looze_message));
		assertTrue(GameZoneTest.shown(pong.getString(R.string.pong_message_level_1)));
		close(pong.getString(R.string.pong_message_level_1));
		assertEquals("0:0", score());
		assertEquals(1, GameZoneTest.prefs().getInt("level_pong", 1));
		assertEquals("" + before, GameZoneTest.rating());

		play(true);
		// The points dialog's expected text: a level win is worth 50 rating points.
		final String added = pong.getString(R.string.scoreYouGotInAlert) + " 50 " + pong.getString(R.string.scoreInAlert)
				+ " " + pong.getString(R.string.ratingWord);
		// The points arrive after a request off the main thread, so the looper is spun until the
		// dialog appears.
		GameZoneTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return GameZoneTest.shown(added);
			}
		});
		assertEquals("" + (before + 50), GameZoneTest.rating());
		// Both the local rating and the server's rating rose by 50.
		assertEquals(before + 50, GameZoneTest.serverRating());
		close(added);
		// Closing the win message moves on to level 2, whose intro shows and whose number is
		// stored locally.
		close(pong.getString(R.string.pong_win_message));
		assertEquals(2, GameZoneTest.prefs().getInt("level_pong", 1));
		assertTrue(GameZoneTest.shown(pong.getString(R.string.pong_message_level_2)));
		assertEquals("0:0", score());
		// The server's copy of the level is updated in the background, so it is polled.
		GameZoneTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return levelOnServer() == 2;
			}
		});
	}

	@Test
	public void onLevelTenTheBallHeldByThePaddleFliesTheWayItIsDragged() {
		// Level 10 is set by writing the preference directly, with no sign-in.
		GameZoneTest.prefs().edit().putInt("level_pong", 10).commit();
		start();
		close(pong.getString(R.string.pong_message_level_10));
		// dragged down, the ball falls onto the paddle and stays there
		touch(ball(), MotionEvent.ACTION_DOWN, 50, 50);
		touch(ball(), MotionEvent.ACTION_MOVE, 52, 80);
		int lastTop = -1;
		// Up to 1000 frames, stopping once the ball's top stops changing.
		for (int i = 0; i < 1000 && top(ball()) != lastTop; i++) {
			lastTop = top(ball());
			frame();
		}
		// At rest the ball's bottom edge sits on the paddle's top edge.
		assertEquals(top(paddle()), top(ball()) + ball().getLayoutParams().height);
		// dragged up and to the left, it flies up and to the left
		int x = left(ball()), y = top(ball());
		touch(ball(), MotionEvent.ACTION_DOWN, 50, 50);
		// A drag of (-30,-30) from the ball's resting place.
		touch(ball(), MotionEvent.ACTION_MOVE, 20, 20);
		frame();
		assertTrue(left(ball()) < x && top(ball()) < y);
	}

	/**
	 * Reads data.level_pong from the user endpoint with the stored session id; optInt gives 0 when
	 * the field is absent.
	 */
	private static int levelOnServer() {
		return GameZoneTest.server("http://tvapp.example/api/v2/user/", "session_id",
				GameZoneTest.prefs().getString("session_id", "")).optJSONObject("response").optJSONObject("data")
				.optInt("level_pong");
	}

	@Test
	public void winningLevelTenPostsBadgeSevenAndStartsOver() throws Exception {
		// the server holds level 10 for the user; the home page reads it
		String session = new ParseJson().makeHttpRequest("https://tvchannel.example/api/v2/auth/login/",
				GameZoneTest.list("email", "demo@example.com", "password", "demo123")).getJSONObject("response")
				.getJSONObject("data").getString("session_id");
		// The server's level is set to 10 for this session before signing in, so that signIn
		// stores it through the home page.
		new ParseJson().UpdateUserData("http://tvapp.example/api/v2/user/", GameZoneTest.list("level_pong", "10"), "",
				session);
		GameZoneTest.signIn("demo@example.com", "demo123");
		assertEquals(10, GameZoneTest.prefs().getInt("level_pong", 1));
		start();
		close(pong.getString(R.string.pong_message_level_10));

		play(true);
		// Badge 7 is not yet awarded while the win message is still open.
		assertFalse(badgeSeven().getBoolean("happened"));
		close(pong.getString(R.string.pong_win_message));
		GameZoneTest.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return badgeSeven().getBoolean("happened");
			}
		});
		// The badge's own name, as the server holds it, is the text awaited in a dialog.
		final String name = badgeSeven().getString("name");
		GameZoneTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return GameZoneTest.shown(name);
			}
		});
		// After level 10 the stored level starts over at 1; the default of 10 makes a missing key
		// fail.
		assertEquals(1, GameZoneTest.prefs().getInt("level_pong", 10));
		assertTrue(GameZoneTest.shown(pong.getString(R.string.pong_message_level_1)));
	}

	/**
	 * Returns the entry whose id is 7 from user_id 1001's badge list; getInt throws if an entry
	 * has no id.
	 */
	private static JSONObject badgeSeven() throws Exception {
		JSONArray all = GameZoneTest.server(Constants.SECOND_IP_ADDRESS + "/api/v1/badges/get_user_badges", "user_id",
				"1001").getJSONObject("response").getJSONArray("data");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == 7)
				return all.getJSONObject(i);
		throw new AssertionError("no badge 7");
	}
}
