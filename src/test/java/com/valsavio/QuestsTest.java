/*
 * Walks the quest flow end to end under Robolectric. setUp signs the demo user in by storing the
 * login reply in the mysettings preferences. Helpers call the quest API directly to register,
 * apply and solve tasks, so a test only drives the screens it checks. Tests open the main screen,
 * tap through to quest info, participant lists and task screens, and assert on both the views and
 * the requests StubServer recorded. StubServer's clock offset moves the quest between before
 * start, running, awaiting awards and awarded. Each wait goes through until, and each test drains
 * AppHost afterwards.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Quests: quest info in each state, participants and winners, and the tasks of every answer type,
 * reached from the main screen's quest card as the app does, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestsTest {
	/**
	 * One hour in milliseconds, for StubServer clock offsets such as 50 * HOUR.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * The text encoded into the QR frame; the task's web view must load exactly this.
	 */
	private static final String QR_URL = "http://tvchannel.example/page/qr-15";
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
		// The demo user is signed in: the login reply is stored as TryLoggingIn2x2 stores it
		JSONObject login = new ParseJson().makeHttpRequest("https://tvchannel.example/api/v2/auth/login/",
				params("email", "demo@example.com", "password", "demo123"));
		// Both the whole reply and its session id are stored; rating() reads the session id back
		// through PersonalData.
		app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
				.putString("personalData", login.toString())
				.putString("session_id", login.getJSONObject("response").getJSONObject("data").getString("session_id"))
				.apply();
	}

	// ---- helpers

	private static List<NameValuePair> params(String... kv) {
		// Pairs alternate arguments as name then value; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		List<NameValuePair> out = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2)
			out.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return out;
	}

	/** The quest server, called directly for the steps a test only needs done (user 1001). */
	private static JSONObject quests(boolean post, String path, String... kv) {
		List<NameValuePair> p = params(kv);
		// user_id is put first in every call, so these calls always act as user 1001 whatever the
		// screens do.
		p.add(0, new BasicNameValuePair("user_id", "1001"));
		String url = Constants.SECOND_IP_ADDRESS + "/api/v1/" + path;
		// POST for actions such as apply and answers, GET for reads such as status and badges.
		return post ? new ParseJson().makePostRequest(url, p) : new ParseJson().makeHttpRequest(url, p);
	}

	/** Registers the user on the quest server (as the home screen does) and applies for a quest. */
	private static void join(int quest) {
		quests(true, "users", "nick", "DEMO");
		quests(true, "quests/" + quest + "/apply");
	}

	/** Answers the tasks with their right answers. */
	private static void solve(int... tasks) {
		for (int task : tasks) {
			// Right answers indexed by task id minus 11: task 11 sends 2x2, task 17 sends 2, task
			// 19 sends stripes. Task 13's slot is null because it is answered as four options[]
			// values instead; ids outside 11 to 19 throw.
			String[] right = { "2x2", "4", null, "", "cartoon", "stripes", "2", "perfect", "stripes" };
			String path = "tasks/" + task;
			JSONObject reply = task == 13
					? quests(true, path, "options[]", "Monday", "options[]", "Tuesday", "options[]", "Wednesday",
							"options[]", "Friday")
					: quests(true, path, "answer", right[task - 11]);
			// The reply text doubles as the failure message, so a rejected answer shows what the
			// server said.
			assertTrue(reply.toString(), reply.toString().contains("correct"));
		}
	}

	/**
	 * The quest status string, e.g. participating_in_current_quest or finished_wait_for_award.
	 */
	private static String status() throws Exception {
		return quests(false, "status").getJSONObject("response").getJSONObject("data").getString("status");
	}

	/** Runs the main looper, moving its clock on, until the condition holds. */
	private static void until(String what, Callable<Boolean> condition) {
		// The deadline is wall-clock time, 20 s, while idleFor moves only the looper's clock.
		// Delayed messages such as countdown ticks therefore run 50 ms at a time, and background
		// threads get 10 ms of real time per round. A timeout's AssertionError is not an Exception
		// and passes through unwrapped; exceptions from the condition are wrapped.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void idle() {
		// Runs only the messages due now, without moving the looper's clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen as Main2x2 opens it, once the quest card shows the current quest. */
	private FirstScreenSlidePagerActivity mainScreen(final String questName) {
		// Opens on item 2 of 3 pages, the right page with the quest card; waiting for the card's
		// name also waits for the quest data from the server.
		Intent intent = new Intent(app, FirstScreenSlidePagerActivity.class);
		intent.putExtra("Screen", "mainScreen");
		intent.putExtra("num_pages", 3);
		intent.putExtra("CurrentItem", 2);
		final FirstScreenSlidePagerActivity main = AppHost.launch(intent);
		until("the quest card", new Callable<Boolean>() {
			public Boolean call() {
				return questName.equals(text(main, R.id.QuestNameInRightFrag));
			}
		});
		return main;
	}

	/** Taps the right page's quest card and follows to the screen it opens. */
	private static FirstScreenSlidePagerActivity card(Activity main) {
		main.findViewById(R.id.QuestBackgroundInRightFrag).performClick();
		idle();
		return follow(main);
	}

	/** The next screen an activity started, once its quest content is shown. */
	private static FirstScreenSlidePagerActivity follow(Activity from) {
		// The screen counts as ready when either a task title or a screen title has text, so the
		// same wait serves task, info and list screens.
		final FirstScreenSlidePagerActivity next = AppHost.followNext(from);
		assertNotNull(next);
		until("the quest screen", new Callable<Boolean>() {
			public Boolean call() {
				return text(next, R.id.TitleInQuestTask).length() > 0 || text(next, R.id.TextInTitle).length() > 0;
			}
		});
		return next;
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// A missing view or one that is not a TextView reads as empty, so polling on it keeps
		// looping instead of throwing.
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	private static int shown(Activity a, int id) {
		// Throws NullPointerException when the id is not in the current layout.
		return a.findViewById(id).getVisibility();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static MyDialogFragment dialog(FragmentActivity a) {
		// Null until the fragment tagged dialog is added and has a view, so callers can poll it.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("dialog");
		return f instanceof MyDialogFragment && f.isAdded() && f.getView() != null ? (MyDialogFragment) f : null;
	}

	/** Waits for the app's dialog with this message and closes it with OK. */
	private static void ok(final FragmentActivity a, final String message) {
		until("the dialog " + message, new Callable<Boolean>() {
			public Boolean call() {
				MyDialogFragment d = dialog(a);
				// Matched by containment, since the shown message may carry more than the expected
				// text.
				return d != null && ((TextView) d.getView().findViewById(R.id.myDialogMessage)).getText()
						.toString().contains(message);
			}
		});
		// Looked up again here; the fragment found inside the callable is not kept.
		dialog(a).getView().findViewById(R.id.myDialogOk).performClick();
		idle();
	}

	private String str(int id) {
		return app.getString(id);
	}

	/** Types an answer, taps Further and waits until the reply came back (Further clickable again). */
	private static void answer(final Activity task, String text) {
		// Null leaves the input untouched, for tasks answered by tapping an option.
		if (text != null)
			((EditText) task.findViewById(R.id.UserAnswerInQuestTask)).setText(text);
		click(task, R.id.FurtherButtonInQuestTask);
		until("the answer's reply", new Callable<Boolean>() {
			public Boolean call() {
				// Further is unclickable while the answer is on its way, so clickable again marks
				// the reply as handled.
				return task.findViewById(R.id.FurtherButtonInQuestTask).isClickable();
			}
		});
	}

	private static String sent(int task) {
		// The last request StubServer recorded for this task, or null if none; its text starts
		// with the method and lists the form fields.
		return StubServer.lastRequest("/api/v1/tasks/" + task);
	}

	/** The user's rating on the user server. */
	private int rating() throws Exception {
		// Read fresh from the user server with the stored session id, not from any screen.
		return new ParseJson().makeHttpRequest("http://tvapp.example/api/v2/user/",
				params("session_id", new PersonalData(app).getSessoinId())).getJSONObject("response")
				.getJSONObject("data").getInt("rating");
	}

	private static int taskId(Activity a) throws Exception {
		// The task screen receives its task as a JSON string extra, whose id tells which task is
		// open.
		return new JSONObject(a.getIntent().getStringExtra("task")).getInt("id");
	}

	// ---- quest info

	@After
	public void drain() {
		AppHost.drain();
	}

	@Test
	public void questInfoShowsTheQuestAndTakingPartAppliesAndPostsBadge5() throws Exception {
		// opened from the home page's quest circle (tag 1111101) by a tap
		FirstScreenSlidePagerActivity main = mainScreen("Hunt for the frame");
		// Found by its view tag; it must be visible, and a second and a half later it takes
		// touches.
		final View circle = main.getWindow().getDecorView().findViewWithTag(1111101);
		until("the quest circle", new Callable<Boolean>() {
			public Boolean call() {
				return circle.getVisibility() == View.VISIBLE;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // it slides in, then takes touches
		// A down and then an up 50 ms later at the same point, dispatched straight to the circle,
		// make a tap.
		long t = SystemClock.uptimeMillis();
		circle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		circle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
		FirstScreenSlidePagerActivity info = follow(main);
		// Before applying: the title in capitals, the accept-participation row and button, and no
		// participants button.
		assertEquals("HUNT FOR THE FRAME", text(info, R.id.TextInTitle));
		assertEquals(str(R.string.questStartAcceptParticipation), text(info, R.id.QuestStartRow));
		assertEquals(View.VISIBLE, shown(info, R.id.QuestAcceptButton));
		assertEquals(View.INVISIBLE, shown(info, R.id.QuestParticipantsButton));

		click(info, R.id.interrogation_ImageView);
		// The hint dialog shows the hint text upper-cased in the default locale.
		ok(info, str(R.string.hintTextInQuestInfo).toUpperCase(Locale.getDefault()));

		// About shows the image and its background; a tap on the image hides both again.
		click(info, R.id.QuestAboutButton);
		assertEquals(View.VISIBLE, shown(info, R.id.QuestAboutImage));
		assertEquals(View.VISIBLE, shown(info, R.id.QuestAboutBackground));
		click(info, R.id.QuestAboutImage);
		assertEquals(View.INVISIBLE, shown(info, R.id.QuestAboutImage));
		assertEquals(View.INVISIBLE, shown(info, R.id.QuestAboutBackground));

		// Applying confirms in a dialog; the screen then reloads with the participants button and
		// quest parameters shown and the accept button hidden.
		click(info, R.id.QuestAcceptButton);
		ok(info, str(R.string.questApplied));
		final Activity a = info;
		until("the reloaded state", new Callable<Boolean>() {
			public Boolean call() {
				return shown(a, R.id.QuestParticipantsButton) == View.VISIBLE;
			}
		});
		assertEquals(View.INVISIBLE, shown(info, R.id.QuestAcceptButton));
		assertEquals(View.VISIBLE, shown(info, R.id.QuestparametersInQuestInfo));
		assertEquals("participating_in_current_quest", status());
		assertTrue(StubServer.lastRequest("/api/v1/quests/1/apply").contains("user_id=[1001]"));
		// Badge 5 is index 4 of the user's badges; its happened flag may turn true only after the
		// screen reloaded, hence the wait.
		until("badge 5 on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONArray badges = quests(false, "badges/get_user_badges").getJSONObject("response").getJSONArray("data");
				return badges.getJSONObject(4).getBoolean("happened");
			}
		});

		// Back starts the main screen on item 2 and finishes the info screen.
		click(info, R.id.LeftButtonInTitle);
		Intent back = shadowOf(info).getNextStartedActivity();
		assertEquals("mainScreen", back.getStringExtra("Screen"));
		assertEquals(2, back.getIntExtra("CurrentItem", 0));
		assertTrue(info.isFinishing());
	}

	@Test
	public void questInfoFollowsTheQuestStateWithRunningCountdowns() throws Exception {
		// a day before the start: the start date, and taking part
		StubServer.setClockOffsetMillis(-24 * HOUR);
		FirstScreenSlidePagerActivity info = card(mainScreen("Hunt for the frame"));
		assertEquals(str(R.string.questStartRow), text(info, R.id.QuestStartRow));
		// Start date as a two-digit day, a word, a comma, then hh:mm.
		assertTrue(text(info, R.id.QuestStartDate).matches("\\d\\d [^,]+, \\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, shown(info, R.id.QuestAcceptButton));
		click(info, R.id.QuestAcceptButton);
		ok(info, str(R.string.questApplied));
		// Once applied before the start, the row becomes a running countdown to the start.
		assertCountdown(info, str(R.string.leftBeforeTheStartRow));
		assertEquals(View.VISIBLE, shown(info, R.id.QuestParticipantsButton));

		// the quest is over, the awards are still to come
		StubServer.setClockOffsetMillis(30 * HOUR);
		info = card(mainScreen("Hunt for the frame"));
		assertCountdown(info, str(R.string.leftBeforeAwardsRow));
		assertEquals(View.VISIBLE, shown(info, R.id.QuestparametersInQuestInfo));

		// awarded: place and badge (no points, so no badge)
		StubServer.setClockOffsetMillis(50 * HOUR);
		info = card(mainScreen("Hunt for the frame"));
		assertEquals(str(R.string.yourPlace) + " 4 " + str(R.string.yourBadge) + " -", text(info, R.id.QuestStartRow));
		assertEquals(View.VISIBLE, shown(info, R.id.QuestParticipantsButton));
	}

	/**
	 * Waits for the row label and an hh:mm:ss value, then for that value to change. This proves
	 * the countdown ticks as until moves the looper's clock.
	 */
	private static void assertCountdown(final Activity info, final String row) {
		until("the countdown", new Callable<Boolean>() {
			public Boolean call() {
				return row.equals(text(info, R.id.QuestStartRow)) && text(info, R.id.QuestStartDate).matches("\\d\\d:\\d\\d:\\d\\d");
			}
		});
		final String first = text(info, R.id.QuestStartDate);
		until("the countdown to run", new Callable<Boolean>() {
			public Boolean call() {
				return !first.equals(text(info, R.id.QuestStartDate));
			}
		});
	}

	// ---- participants and winners

	@Test
	public void participantsThenWinnersWithScoreAndTime() throws Exception {
		// Applies and solves the five tasks open at the start, leaving the user waiting for task
		// 16.
		join(1);
		solve(11, 12, 13, 14, 15);
		// waiting for the next task: the card opens the quest info, whose participants button lists the players
		FirstScreenSlidePagerActivity info = card(mainScreen("Hunt for the frame"));
		assertEquals(str(R.string.leftBeforeNextTaskRow), text(info, R.id.QuestStartRow));
		click(info, R.id.QuestParticipantsButton);
		FirstScreenSlidePagerActivity players = follow(info);
		assertEquals(str(R.string.questParticipantsTitle), text(players, R.id.TextInTitle));
		// Before the awards the rows are names only; the fifth row's name is empty.
		assertEquals("[FOX, CAT, HEDGEHOG, DEMO, ]", rows(players).toString());
		click(players, R.id.LeftButtonInTitle);
		assertTrue(players.isFinishing());
		// Back from the list finishes it and starts the quest info again.
		info = follow(players);
		assertEquals("HUNT FOR THE FRAME", text(info, R.id.TextInTitle));

		// after the awards the same button lists the winners with score and time
		StubServer.setClockOffsetMillis(3 * HOUR);
		solve(16, 17, 18, 19);
		StubServer.setClockOffsetMillis(50 * HOUR);
		info = card(mainScreen("Hunt for the frame"));
		// Every task right gives place 1 and the Quest winner badge.
		assertEquals(str(R.string.yourPlace) + " 1 " + str(R.string.yourBadge) + " Quest winner",
				text(info, R.id.QuestStartRow));
		click(info, R.id.QuestParticipantsButton);
		FirstScreenSlidePagerActivity winners = follow(info);
		assertEquals(str(R.string.questWinnersTitle), text(winners, R.id.TextInTitle));
		List<String> rows = rows(winners);
		// DEMO's time depends on how long the tasks took after the 3-hour offset, so only 02 or 03
		// hours is required. FOX's row is exact once whitespace is collapsed.
		assertTrue(rows.get(0), rows.get(0).matches("DEMO Pts: 180 \\s+Time: 0[23]:\\d\\d:\\d\\d"));
		assertEquals("FOX Pts: 120 Time: 01:30:00", rows.get(1).replaceAll("\\s+", " "));
		assertEquals(4, rows.size());
	}

	@Test
	public void aQuestSentWithoutItsNameShowsAnErrorAndItsWinnersSkipOneWithoutScore() throws Exception {
		// quest 3 of the content comes without its name, and one of its players without score and time
		quests(true, "users", "nick", "DEMO");
		// At 255 hours the info screen opened on its own shows the error dialog instead of the
		// quest.
		StubServer.setClockOffsetMillis(255 * HOUR);
		ok(AppHost.<FirstScreenSlidePagerActivity>launch(screen("questInfo", null)), str(R.string.ifErrorInAlert));
		StubServer.setClockOffsetMillis(280 * HOUR);
		// At 280 hours the winners list of that quest holds only LYNX; the player without score
		// and time is left out.
		List<String> rows = rows(AppHost.launch(screen("participants", "winners")));
		assertEquals("[LYNX Pts: 40 Time: 00:10:00]", rows.toString().replaceAll("\\s+", " "));
	}

	/** A one-page quest screen, as the quest pages' buttons open it. */
	private Intent screen(String name, String type) {
		Intent intent = new Intent(app, FirstScreenSlidePagerActivity.class);
		intent.putExtra("Screen", name);
		intent.putExtra("num_pages", 1);
		intent.putExtra("CurrentItem", 1);
		// type goes in only when given; participants with type winners lists the winners.
		if (type != null)
			intent.putExtra("type", type);
		return intent;
	}

	/** The list's rows as the user reads them: name, then score and time when shown. */
	private static List<String> rows(Activity a) {
		final ListView list = (ListView) a.findViewById(R.id.ListViewInQuestParticipantsFrag);
		// The adapter is set once the list's data has arrived.
		until("the list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh through the adapter with no recycled view, so rows off
			// screen are read too.
			View row = list.getAdapter().getView(i, null, list);
			String line = ((TextView) row.findViewById(R.id.ParticipantNameInList)).getText().toString();
			// Score and time are appended only when the result layout is visible, with no
			// separator between them. Whatever spacing shows comes from the texts themselves.
			if (row.findViewById(R.id.ResultLayoutInList).getVisibility() == View.VISIBLE)
				line += " " + ((TextView) row.findViewById(R.id.ParticipantResultRatingInList)).getText()
						+ ((TextView) row.findViewById(R.id.ParticipantResultTimeInList)).getText();
			out.add(line);
		}
		return out;
	}

	// ---- tasks

	@Test
	public void textChoiceAndHierarchyTasksAreSentJudgedAndLeadToTheNextTask() throws Exception {
		// Applies without solving, so the card opens task 11.
		join(1);
		FirstScreenSlidePagerActivity task = card(mainScreen("Hunt for the frame"));
		assertEquals(11, taskId(task));
		assertEquals(str(R.string.answerType1), text(task, R.id.TitleInQuestTask));
		// the description's markup is parsed; the hint label after it opens the hint
		TextView description = (TextView) task.findViewById(R.id.DescriptionInQuestTask);
		Spanned shownText = (Spanned) description.getText();
		// The first clickable span is the hint label; it runs from its start to the end of the
		// text.
		ClickableSpan hint = shownText.getSpans(0, shownText.length(), ClickableSpan.class)[0];
		assertEquals("What is the channel's name? Two digits and a letter. " + str(R.string.hintTextInQuestTask),
				shownText.toString());
		assertEquals(str(R.string.hintTextInQuestTask), shownText.subSequence(shownText.getSpanStart(hint), shownText.length()).toString());
		// The span is clicked directly, which must show the blurred hint image.
		hint.onClick(description);
		assertEquals(View.VISIBLE, shown(task, R.id.AlmostBlureHintImage));

		// the quest info opened from a task returns to it
		click(task, R.id.QuestInfoInQuestTask);
		FirstScreenSlidePagerActivity info = follow(task);
		click(info, R.id.LeftButtonInTitle);
		assertTrue(info.isFinishing());
		// Back from the info finishes only the info screen; the task screen stays open.
		assertFalse(task.isFinishing());

		answer(task, "3x3");
		// Answers are posted as form fields; the recorded request starts with its method.
		assertTrue(sent(11), sent(11).startsWith("POST") && sent(11).contains("answer=[3x3]"));
		ok(task, str(R.string.wrongAnswerInAlert));
		// the main screen's own rating updates are over before the answer
		final int[] seen = { -1, 0 };
		// seen[0] is the last rating read and seen[1] how many reads in a row it stayed the same.
		// Ten equal reads count as settled, so any later change comes from the answer.
		until("a settled rating", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int now = rating();
				seen[1] = now == seen[0] ? seen[1] + 1 : 0;
				seen[0] = now;
				return seen[1] >= 10;
			}
		});
		final int before = seen[0];
		answer(task, "2x2");
		assertTrue(sent(11).contains("answer=[2x2]"));
		// The right answer shows the task's 10 points, and the server rating grows by exactly 10
		// from the settled value.
		assertEquals("10", text(task, R.id.TaskRatingInQuestTask));
		until("the points on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rating() == before + 10;
			}
		});
		ok(task, str(R.string.nextQuestTaskInAlert));

		// multiple choice: the chosen option's text
		task = follow(task);
		assertEquals(12, taskId(task));
		assertEquals("10", text(task, R.id.TaskRatingInQuestTask));
		ListView options = (ListView) task.findViewById(R.id.ListViewInTestTask);
		// Taps row 1, the second option, whose text 4 is what gets sent.
		options.performItemClick(null, 1, 1);
		answer(task, null);
		assertTrue(sent(12), sent(12).contains("answer=[4]"));
		ok(task, str(R.string.nextQuestTaskInAlert));

		// hierarchy: tapping two rows swaps them; the order is sent as options[]
		task = follow(task);
		assertEquals(13, taskId(task));
		options = (ListView) task.findViewById(R.id.ListViewInTestTask);
		// Three swaps of tapped pairs, rows 0 and 1, then 1 and 3, then 2 and 3, bring the rows
		// into the order checked below. The list shows them in capitals while the sent text keeps
		// its case.
		int[][] swaps = { { 0, 1 }, { 1, 3 }, { 2, 3 } };
		for (int[] swap : swaps) {
			options.performItemClick(null, swap[0], swap[0]);
			options.performItemClick(null, swap[1], swap[1]);
		}
		TextView first = (TextView) options.getAdapter().getView(0, null, options).findViewById(R.id.SelectTextInTest);
		assertEquals("MONDAY", first.getText().toString());
		answer(task, null);
		assertTrue(sent(13), sent(13).contains("options[]=[Monday, Tuesday, Wednesday, Friday]"));
		ok(task, str(R.string.nextQuestTaskInAlert));
		assertEquals(14, taskId(follow(task)));
		// After the three tasks, the quest rating PersonalData keeps is 40.
		assertEquals("40", String.valueOf(new PersonalData(app).getUserRatingInQuest()));
	}

	@Test
	public void photoTaskIsAcceptedOnlyAfterTheSharedPhoto() throws Exception {
		join(1);
		// Tasks 11 to 13 are solved, so the card opens photo task 14, which first warns about the
		// photo.
		solve(11, 12, 13);
		FirstScreenSlidePagerActivity task = card(mainScreen("Hunt for the frame"));
		assertEquals(14, taskId(task));
		ok(task, str(R.string.warningPhotoQuestInAlert));

		// Without a photo, Further gives the wrong-answer dialog and sends nothing, and sharing
		// reports that there is no photo.
		click(task, R.id.FurtherButtonInQuestTask);
		ok(task, str(R.string.wrongAnswerInAlert));
		assertNull(sent(14));
		click(task, R.id.ShareInVK);
		ok(task, str(R.string.noPhotoinAlert));

		// the camera app writes the photo where the task asked
		click(task, R.id.MakePhotoInQuestTask);
		// The camera intent carries the output file Uri. Writing a small JPEG there and delivering
		// RESULT_OK does the camera app's part.
		Intent camera = shadowOf(task).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(task).receiveResult(camera, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals(View.VISIBLE, shown(task, R.id.UserPhotoInQuestTask));

		// Sharing opens LoginInVK for sharePhoto with the photo's path. Confirming its dialog and
		// handing its result back to the task counts as shared.
		click(task, R.id.ShareInVK);
		Intent share = shadowOf(task).getNextStartedActivityForResult().intent;
		assertEquals(LoginInVK.class.getName(), share.getComponent().getClassName());
		assertEquals("sharePhoto", share.getStringExtra("typeRequest"));
		assertEquals(photo.getPath(), share.getStringExtra("userPhotoPath"));
		Activity vk = AppHost.launch(share);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AppHost.resultOf(task, vk, share);

		// Only after sharing does Further post the task, with an empty answer.
		answer(task, null);
		assertTrue(sent(14), sent(14).contains("answer=[]"));
		ok(task, str(R.string.nextQuestTaskInAlert));
	}

	@Test
	public void qrTaskOpensTheScannedLinkAndTheNextTaskComesLater() throws Exception {
		join(1);
		// Tasks 11 to 14 are solved, so QR task 15 is next.
		solve(11, 12, 13, 14);
		FirstScreenSlidePagerActivity home = mainScreen("Hunt for the frame");
		click(home, R.id.QuestBackgroundInRightFrag);
		// started through its controller, which pauses and resumes it as the system does
		ActivityController<FirstScreenSlidePagerActivity> screen = Robolectric
				.buildActivity(FirstScreenSlidePagerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		idle();
		final FirstScreenSlidePagerActivity task = screen.get();
		assertEquals(15, taskId(task));
		assertEquals(str(R.string.answerType5), text(task, R.id.TitleInQuestTask));

		// a wrong guess, then a pause: the camera is back on resume
		answer(task, "guess");
		ok(task, str(R.string.wrongAnswerInAlert));
		// After a pause and resume the preview must run again on a camera that is not released.
		screen.pause().resume();
		idle();
		ViewGroup frame = (ViewGroup) task.findViewById(R.id.QRScanerImageInQuestTask);
		Camera camera = camera(frame);
		assertTrue(shadowOf(camera).isPreviewing());
		// Frames are built at the camera's own preview size so the scanner reads rows at the right
		// width.
		Camera.Size size = camera.getParameters().getPreviewSize();
		WebView web = (WebView) task.findViewById(R.id.WebViewInQuestTask);

		// A blank frame decodes to nothing: the web view stays hidden and loads no URL.
		shadowOf(camera).invokePreviewCallback(frame(size, null));
		idle();
		assertEquals(View.GONE, web.getVisibility());
		assertNull(shadowOf(web).getLastLoadedUrl());

		// A frame holding the code loads its text in the web view and hides the scanner frame.
		shadowOf(camera).invokePreviewCallback(frame(size, QR_URL));
		idle();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(QR_URL, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, frame.getVisibility());

		// a pause while the page shows: the scan button brings the camera back
		screen.pause().resume();
		idle();
		click(task, R.id.QRScanerButtonInQuestTask);
		assertEquals(View.VISIBLE, frame.getVisibility());
		// camera() is called again to run surfaceCreated for the frame shown anew and fetch the
		// camera behind it.
		camera = camera(frame);
		shadowOf(camera).invokePreviewCallback(frame(size, QR_URL));
		idle();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(QR_URL, shadowOf(web).getLastLoadedUrl());

		answer(task, "cartoon");
		assertTrue(sent(15), sent(15).contains("answer=[cartoon]"));
		ok(task, str(R.string.nextQuestTaskInAlert));
		// task 16 opens two hours after the start
		ok(task, str(R.string.nextTaskAppearInAlert));
		Intent main = shadowOf(task).getNextStartedActivity();
		assertEquals("mainScreen", main.getStringExtra("Screen"));
	}

	/** The open camera behind the QR frame's preview, once the system created the preview's surface. */
	private static Camera camera(ViewGroup frame) throws Exception {
		// The frame's first child is the CameraPreview. Its fake holder's callbacks get
		// surfaceCreated called directly, as the system would when the surface appears, which
		// opens the camera.
		SurfaceView preview = (SurfaceView) frame.getChildAt(0);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		// mCamera is private in CameraPreview, so it is read by reflection; renaming that field
		// breaks this helper.
		Field field = CameraPreview.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(preview);
		assertFalse(shadowOf(camera).isReleased());
		return camera;
	}

	/** A grey (Y800) camera frame, with a QR code of the text in it when the text is not null. */
	private static byte[] frame(Camera.Size size, String text) throws Exception {
		// The buffer has width * height luma bytes plus half that again for chroma, and only luma
		// is drawn. For example, 640 by 480 gives 307200 + 153600 = 460800 bytes.
		byte[] grey = new byte[size.width * size.height * 3 / 2];
		// Every byte starts at 0xC0, so the code sits on an even grey.
		java.util.Arrays.fill(grey, (byte) 0xC0);
		if (text != null) {
			// The code is three quarters of the shorter side, drawn 10 pixels in from the top
			// left, with dark modules 0 and light ones 0xFF. With 480 as the shorter side it is
			// 360 pixels and ends at row and column 370.
			int side = Math.min(size.width, size.height) * 3 / 4;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++)
				for (int x = 0; x < side; x++)
					grey[(y + 10) * size.width + x + 10] = code.get(x, y) ? 0 : (byte) 0xFF;
		}
		return grey;
	}

	@Test
	public void laterTasksPictureQuoteAndGuessWordCompleteTheQuest() throws Exception {
		join(1);
		solve(11, 12, 13, 14, 15);
		// Three hours on, task 16 is open.
		StubServer.setClockOffsetMillis(3 * HOUR);

		FirstScreenSlidePagerActivity task = card(mainScreen("Hunt for the frame"));
		assertEquals(16, taskId(task));
		assertEquals(View.VISIBLE, shown(task, R.id.BigImageInQuestTask));
		answer(task, "stripes");
		assertTrue(sent(16), sent(16).contains("answer=[stripes]"));
		ok(task, str(R.string.nextQuestTaskInAlert));

		// graphical multiple: the tapped picture's index
		task = card(mainScreen("Hunt for the frame"));
		assertEquals(17, taskId(task));
		// Tapping the third picture sends index 2, counting from 0.
		click(task, R.id.ImageViewOption3);
		answer(task, null);
		assertTrue(sent(17), sent(17).contains("answer=[2]"));
		ok(task, str(R.string.nextQuestTaskInAlert));

		task = card(mainScreen("Hunt for the frame"));
		assertEquals(18, taskId(task));
		assertEquals(str(R.string.answerType9), text(task, R.id.TitleInQuestTask));
		answer(task, "perfect");
		assertTrue(sent(18), sent(18).contains("answer=[perfect]"));
		ok(task, str(R.string.nextQuestTaskInAlert));

		// the last task finishes the quest
		task = card(mainScreen("Hunt for the frame"));
		assertEquals(19, taskId(task));
		assertEquals(str(R.string.answerType10), text(task, R.id.TitleInQuestTask));
		answer(task, "stripes");
		assertTrue(sent(19), sent(19).contains("answer=[stripes]"));
		// The last right answer ends the quest: the finished dialog, a return to the main screen,
		// and server status finished_wait_for_award.
		ok(task, str(R.string.questIsFinished));
		assertEquals("mainScreen", shadowOf(task).getNextStartedActivity().getStringExtra("Screen"));
		assertEquals("finished_wait_for_award", status());
	}

	@Test
	public void geoTaskHasNoAnswerInput() throws Exception {
		// At 171 hours the Geo quest is current, and joining quest 2 opens task 21.
		StubServer.setClockOffsetMillis(171 * HOUR);
		join(2);
		FirstScreenSlidePagerActivity task = card(mainScreen("Geo quest"));
		assertEquals(21, taskId(task));
		assertEquals(str(R.string.answerType6), text(task, R.id.TitleInQuestTask));
		// Geo tasks hide the answer input, and Further sends nothing to the server.
		assertEquals(View.GONE, shown(task, R.id.UserAnswerInQuestTask));
		click(task, R.id.FurtherButtonInQuestTask);
		assertNull(sent(21));
	}
}
