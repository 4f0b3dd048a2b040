/*
 * Robolectric tests drive the news section of FirstScreenSlidePagerActivity: the schedule, video
 * and blog tabs, opened through the side menu or built directly as the news screen. Before each
 * test, setUp starts AppHost's server, logs in through ParseJson and stores the reply and session
 * id in the "mysettings" preferences. After each test, drain runs. The helpers click and then idle
 * the main looper, wait with a limit for adapter counts or a "dialog" fragment, and read rows as
 * their adapters build them. The tests cover the 700 ms slide through the video tab, back steps
 * over the tab history, recreation, the fifth-opening badge, day picking, paging, section filters
 * and replies that arrive after the user has moved on.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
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

/** The news section (schedule, video, blog tabs), reached signed in through the side menu. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * The Robolectric application, used to build intents, read string resources and open the
	 * preferences.
	 */
	private Application app;
	/**
	 * The "mysettings" private preferences: setUp writes the login data here, and the badge test
	 * sets and then reads openNewsCount.
	 */
	private SharedPreferences prefs;
	/**
	 * The user id from the login reply, used to register the user on the quest server and to query
	 * their badges.
	 */
	private String userId;

	@Before
	public void setUp() throws Exception {
		// Started before the login request below is made.
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		// What a login stores (TryLoggingIn2x2)
		JSONObject login = new ParseJson().makeHttpRequest("https://tvchannel.example/api/v2/auth/login/",
				params("email", "demo@example.com", "password", "demo123"));
		// The user sits under response.data; if either level is missing, getJSONObject throws
		// JSONException and setUp fails before any test body runs.
		JSONObject user = login.getJSONObject("response").getJSONObject("data");
		userId = user.getString("id");
		// The whole login reply goes under personalData and the session id under its own key;
		// apply updates the in-memory preferences at once, so screens launched later in this test
		// read both.
		prefs.edit().putString("personalData", login.toString()).putString("session_id", user.getString("session_id"))
				.apply();
	}

	@After
	public void drain() {
		// JUnit runs this after every test, whether it passed or failed, so the next test's setUp
		// starts after AppHost.drain.
		AppHost.drain();
	}

	/**
	 * Counts the AppHost.started entries that begin with the fully qualified class name. Because
	 * this is a prefix match, an anonymous class such as VideoFragment$1 also counts toward
	 * VideoFragment.
	 */
	private int requestsFrom(Class<?> c) {
		int n = 0;
		for (String s : AppHost.started)
			if (s.startsWith(c.getName()))
				n++;
		return n;
	}

	/**
	 * Turns alternating keys and values into pairs, so params("user_id", id) gives one pair; an
	 * odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static List<NameValuePair> params(String... kv) {
		List<NameValuePair> out = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2)
			out.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return out;
	}

	/** The main pager as Main2x2 opens it, then a row of its side menu. */
	private FirstScreenSlidePagerActivity fromMenu(int row) {
		// The extras open the main pager on item 2 of 3 pages, and the side menu rows are looked
		// up on that screen.
		FirstScreenSlidePagerActivity main = AppHost.launch(new Intent(app, FirstScreenSlidePagerActivity.class)
				.putExtra("Screen", "mainScreen").putExtra("num_pages", 3).putExtra("CurrentItem", 2));
		// After the click, idling lets its posted work run, and followNext then returns the
		// activity that main started, which is the one the tests go on with.
		main.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return AppHost.followNext(main);
	}

	private static void waitFor(Callable<Boolean> c) {
		// Fails the test when AppHost.waitUntil returns false within its limit of 10000.
		assertTrue(AppHost.waitUntil(c, 10000));
	}

	private static void waitForCount(final AbsListView list, final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A missing adapter counts as not ready, and the count must match exactly, so a
				// list that grows past the target never satisfies the wait.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/** The user scrolls to the end of the list. */
	private static void scrollToEnd(AbsListView list) {
		// Scrolls half a screen at a time until the adapter's last row is visible. The cap of 50
		// steps ends the loop even for a list of height 0, where each scrollListBy(0) makes no
		// progress.
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++)
			list.scrollListBy(list.getHeight() / 2);
		// Idling runs the work the scroll posted to the main looper, such as a request for the
		// next page.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row as the list draws it. */
	private static View row(AbsListView list, int position) {
		// Passing a null convertView makes the adapter inflate a fresh row, so the view is not the
		// one on screen but shows the same data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if the
		// view lacks it.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int mark(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.age)).getDrawable();
		// Gives 0 when the age image has no drawable; otherwise it gives the resource the drawable
		// was inflated from, which is compared with the mark drawables.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static Fragment tab(FirstScreenSlidePagerActivity a) {
		// The current tab is whatever fragment now occupies the mainNewsFragment container.
		return a.getSupportFragmentManager().findFragmentById(R.id.mainNewsFragment);
	}

	private static void assertMarked(Activity a, int selected) {
		// For each of the three tab buttons, exactly the selected one must have the marked colour
		// background and be unclickable; every other button must be unmarked and clickable.
		for (int id : new int[] { R.id.btnSchedule, R.id.btnVideo, R.id.btnBlog }) {
			View b = a.findViewById(id);
			boolean marked = b.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) b.getBackground()).getColor() == 0xffffd800;
			assertEquals(id == selected, marked);
			assertEquals(id != selected, b.isClickable());
		}
	}

	private static List<String> dialogTexts(final FirstScreenSlidePagerActivity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the fragment tagged "dialog" to appear, then collects its texts
				// through AppHost.texts.
				return a.getSupportFragmentManager().findFragmentByTag("dialog") != null;
			}
		});
		return AppHost.texts(a.getSupportFragmentManager().findFragmentByTag("dialog").getView());
	}

	private static String label(Calendar day) {
		// Formats the day with the Russian locale and the pattern "EE, dd MMMM", then upper-cases
		// it in the default locale, the form the displayDate view is compared against.
		return new SimpleDateFormat("EE, dd MMMM", new Locale("ru")).format(day.getTime())
				.toUpperCase(Locale.getDefault());
	}

	private static void click(Activity a, int id) {
		// Idling after the click lets posted work run, such as fragment transactions and delayed
		// tab switches whose delay has passed.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- tabs and the news badge ----

	@Test
	public void tabsSwitchAndTheSelectedOneIsMarked() {
		// Opening from the news row starts on the schedule tab.
		FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		assertTrue(tab(news) instanceof ScheduleFragment);
		assertMarked(news, R.id.btnSchedule);
		click(news, R.id.btnVideo);
		assertTrue(tab(news) instanceof VideoFragment);
		assertMarked(news, R.id.btnVideo);
		click(news, R.id.btnBlog);
		assertTrue(tab(news) instanceof BlogFragment);
		assertMarked(news, R.id.btnBlog);
		click(news, R.id.btnSchedule); // through video to the schedule
		// Right after the tap the video tab is shown as the midway point; the schedule only
		// arrives once the clock moves on by 700 ms.
		assertTrue(tab(news) instanceof VideoFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(tab(news) instanceof ScheduleFragment);
		assertMarked(news, R.id.btnSchedule);

		// Opening from the video row starts straight on the video tab.
		FirstScreenSlidePagerActivity video = fromMenu(R.id.VideoTextLeftFrag);
		assertTrue(tab(video) instanceof VideoFragment);
		assertMarked(video, R.id.btnVideo);
	}

	@Test
	public void aTabTappedWhileSlidingThroughVideoIsTheOneShown() {
		FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		click(news, R.id.btnBlog); // through video to the blog
		click(news, R.id.btnVideo); // within the 700 ms
		// The pending slide to the blog must not override the later video tap once its 700 ms
		// pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(tab(news) instanceof VideoFragment);
		assertMarked(news, R.id.btnVideo);
		click(news, R.id.btnBlog);
		click(news, R.id.btnSchedule); // through video to the schedule
		// Tapped while the slide from blog to schedule is still within its window, so video must
		// win again.
		click(news, R.id.btnVideo);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(tab(news) instanceof VideoFragment);
		assertMarked(news, R.id.btnVideo);
	}

	@Test
	public void backOnTheMenuPageStepsBackThroughTheTabsThenLeaves() {
		FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		click(news, R.id.btnVideo);
		news.onBackPressed(); // to the menu page
		// The second back on the menu page steps from video back to the schedule tab.
		news.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab(news) instanceof ScheduleFragment);
		assertMarked(news, R.id.btnSchedule);
		// The third back, with no tab left in the history, finishes the activity and leaves the
		// schedule in place.
		news.onBackPressed();
		assertTrue(news.isFinishing());
		assertTrue(tab(news) instanceof ScheduleFragment);
	}

	/** The news screen as the side menu opens it. */
	private ActivityController<FirstScreenSlidePagerActivity> newsScreen() {
		// setup() takes the activity through create, start and resume, so its views exist when the
		// controller is returned.
		return Robolectric.buildActivity(FirstScreenSlidePagerActivity.class, new Intent(app, FirstScreenSlidePagerActivity.class)
				.putExtra("Screen", "news").putExtra("num_pages", 2).putExtra("CurrentItem", 2)).setup();
	}

	/** The news screen after these tab taps, recreated (as after a process restore), on its menu page. */
	private FirstScreenSlidePagerActivity recreatedAfter(int... tabs) {
		ActivityController<FirstScreenSlidePagerActivity> screen = newsScreen();
		for (int tab : tabs) {
			click(screen.get(), tab);
			// Each tap is followed by 700 ms, so any slide through video finishes before the next
			// tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		}
		// recreate destroys the activity and builds a new one from its saved state; idling lets
		// the restored fragments attach.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		screen.get().onBackPressed();
		return screen.get();
	}

	@Test
	public void theNewsIsSetUpAgainWhenRecreatedWithTheDatePickerOpen() {
		ActivityController<FirstScreenSlidePagerActivity> screen = newsScreen();
		// Opens the date picker, a fragment tagged displayDate, which must survive the recreation
		// while the schedule still loads its four rows.
		click(screen.get(), R.id.displayDate);
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		FirstScreenSlidePagerActivity news = screen.get();
		assertTrue(tab(news) instanceof ScheduleFragment);
		assertMarked(news, R.id.btnSchedule);
		waitForCount((AbsListView) news.findViewById(R.id.setka_list), 4);
		assertNotNull(news.getSupportFragmentManager().findFragmentByTag("displayDate"));
	}

	@Test
	public void tabsSteppedBackToAfterARecreationAreSetUp() {
		FirstScreenSlidePagerActivity news = recreatedAfter(R.id.btnVideo, R.id.btnBlog);
		news.onBackPressed(); // the blog shown before
		// The next back returns to video, whose grid must load its first page of 10 again.
		news.onBackPressed();
		assertMarked(news, R.id.btnVideo);
		waitForCount((AbsListView) news.findViewById(R.id.grid_video), 10);
		// One more back reaches the schedule, whose list loads its four programmes.
		news.onBackPressed();
		assertMarked(news, R.id.btnSchedule);
		waitForCount((AbsListView) news.findViewById(R.id.setka_list), 4);

		// Same check with the order reversed, so the blog tab is the one rebuilt from the history.
		news = recreatedAfter(R.id.btnBlog, R.id.btnVideo);
		news.onBackPressed(); // the video shown before
		news.onBackPressed();
		assertMarked(news, R.id.btnBlog);
		waitForCount((AbsListView) news.findViewById(R.id.blog_list), 10);
	}

	@Test
	public void everyFifthOpeningOfTheNewsGivesBadge9() throws Exception {
		// the user as the home page registers it on the quest server
		new ParseJson().makePostRequest(Constants.SECOND_IP_ADDRESS + "/api/v1/users",
				params("user_id", userId, "nick", "DEMO", "email", "demo@example.com", "login", "demo@example.com"));
		// With the count at 4, this opening makes it 5, which gives the badge and is asserted
		// below.
		prefs.edit().putInt("openNewsCount", 4).apply();
		FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		List<String> texts = dialogTexts(news);
		assertTrue(texts.toString(), texts.contains(app.getString(R.string.titleBadge9)));
		// The message is compared upper-cased, the form the dialog shows it in.
		assertTrue(texts.contains(app.getString(R.string.messageBadge9).toUpperCase(Locale.getDefault())));
		assertEquals(5, prefs.getInt("openNewsCount", 0));
		JSONArray badges = new ParseJson().makeHttpRequest(Constants.SECOND_IP_ADDRESS + "/api/v1/badges/get_user_badges",
				params("user_id", userId)).getJSONObject("response").getJSONArray("data");
		// Index 8 of the zero-based array is the ninth badge, the one this opening awards.
		assertTrue(badges.getJSONObject(8).getBoolean("happened"));
	}

	// ---- TV schedule ----

	@Test
	public void scheduleShowsTodaysProgrammes() {
		FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		AbsListView list = (AbsListView) news.findViewById(R.id.setka_list);
		// Today's schedule has four programmes.
		waitForCount(list, 4);
		assertEquals(label(Calendar.getInstance()), text(news.getWindow().getDecorView(), R.id.displayDate));
		View first = row(list, 0);
		assertEquals("06:00", text(first, R.id.time));
		assertEquals("Morning Cartoons", text(first, R.id.title));
		// The duration is the minutes followed by the DurationInMin string, so 25 reads "25 " plus
		// that string.
		assertEquals("25 " + app.getString(R.string.DurationInMin), text(first, R.id.duration));
		assertEquals("Classic shorts to start the day.", text(first, R.id.description));
		// The first row has no age mark, while the later rows carry marks 12, 16 and 18.
		assertEquals(0, mark(first));
		assertEquals(R.drawable.mark12, mark(row(list, 1)));
		View third = row(list, 2);
		assertEquals("Someone has to clean the galaxy.", text(third, R.id.description));
		assertEquals(R.drawable.mark16, mark(third));
		View last = row(list, 3);
		assertEquals("23:30", text(last, R.id.time));
		assertEquals("Late Show", text(last, R.id.title));
		// The last programme has an empty description.
		assertEquals("", text(last, R.id.description));
		assertEquals(R.drawable.mark18, mark(last));
	}

	/** Picks the day; its schedule is then requested but its reply not yet handled. */
	private void setDay(FirstScreenSlidePagerActivity news, Calendar day) {
		click(news, R.id.displayDate);
		// The picker is the dialog of the DialogFragment tagged displayDate; updateDate takes
		// Calendar.MONTH as it is, since both count months from zero.
		DatePickerDialog picker = (DatePickerDialog) ((android.support.v4.app.DialogFragment) news.getSupportFragmentManager()
				.findFragmentByTag("displayDate")).getDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The positive button confirms the day.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aRecycledRowKeepsNoMarkForAnAgeWithoutOne() {
		ArrayList<ScheduleElements> items = new ArrayList<ScheduleElements>();
		// The last argument is the age: 18 gets mark18, and 6 must get no mark.
		items.add(new ScheduleElements("23:30", "", "Late Show", "", "60", 18));
		items.add(new ScheduleElements("07:00", "", "Morning Cartoons", "", "25", 6));
		ScheduleAdapter adapter = new ScheduleAdapter(app, R.layout.schedule_list, items);
		// Inflating the age-18 row first and then reusing it as convertView for the age-6 row
		// checks that the reused row's mark is cleared and does not keep mark18.
		View recycled = adapter.getView(0, null, null);
		assertEquals(R.drawable.mark18, mark(recycled));
		assertEquals(0, mark(adapter.getView(1, recycled, null)));
	}

	private void pickDay(FirstScreenSlidePagerActivity news, Calendar day) {
		setDay(news, day);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anotherDayLoadsAndAnEmptyDayKeepsThePreviousDate() {
		final FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		final AbsListView list = (AbsListView) news.findViewById(R.id.setka_list);
		waitForCount(list, 4);
		// Tomorrow has three programmes, and the day after has none.
		final Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pickDay(news, tomorrow);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(news.getWindow().getDecorView(), R.id.displayDate).equals(label(tomorrow));
			}
		});
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("08:00", text(row(list, 0), R.id.time));
		assertEquals("Movie Night", text(row(list, 2), R.id.title));

		Calendar empty = Calendar.getInstance();
		empty.add(Calendar.DAY_OF_MONTH, 2);
		pickDay(news, empty);
		// The empty day shows the noShedule dialog, and both the date label and the list stay at
		// tomorrow.
		assertTrue(dialogTexts(news).contains(app.getString(R.string.noShedule)));
		assertEquals(label(tomorrow), text(news.getWindow().getDecorView(), R.id.displayDate));
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void aScheduleReplyAfterTheUserLeftTheTabIsDropped() {
		FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		waitForCount((AbsListView) news.findViewById(R.id.setka_list), 4);
		Calendar empty = Calendar.getInstance();
		empty.add(Calendar.DAY_OF_MONTH, 2);
		setDay(news, empty);
		// The video tab is tapped before the schedule reply arrives.
		news.findViewById(R.id.btnVideo).performClick(); // before the reply
		// Committing the tab switch synchronously ensures the schedule tab is gone before drain
		// delivers the reply.
		news.getSupportFragmentManager().executePendingTransactions();
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab(news) instanceof VideoFragment);
		// The reply for the empty day must raise no dialog once the tab has been left.
		assertNull(news.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	// ---- video ----

	@Test
	public void videoGridPagesInUpToTheLastPageAndATapOpensTheVideo() {
		FirstScreenSlidePagerActivity video = fromMenu(R.id.VideoTextLeftFrag);
		AbsListView grid = (AbsListView) video.findViewById(R.id.grid_video);
		// The first page has 10 videos and the second has 4, for 14 in all over two requests.
		waitForCount(grid, 10);
		assertEquals("Episode 11", text(row(grid, 0), R.id.title));
		scrollToEnd(grid);
		waitForCount(grid, 14);
		assertEquals("The first review", text(row(grid, 5), R.id.title));
		assertEquals("Episode 3", text(row(grid, 13), R.id.title));
		assertEquals(2, requestsFrom(VideoFragment.class));
		scrollToEnd(grid); // the last page: no further request
		// Waits 300 so that any extra request would be recorded before the count is checked again.
		AppHost.settle(300);
		assertEquals(2, requestsFrom(VideoFragment.class));
		assertEquals(14, grid.getAdapter().getCount());

		grid.setSelection(0);
		// setSelection and layout create the child views, so getChildAt(1) is the row for position
		// 1.
		grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity player = AppHost.followNext(video);
		assertTrue(player instanceof VideoElementActivity);
		assertEquals(app.getString(R.string.videoTitle), text(player.getWindow().getDecorView(), R.id.TextInTitle));
		WebView web = (WebView) player.findViewById(R.id.webView);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The page is the failure message, so a failed check shows the loaded HTML.
		assertTrue(page, page.contains("<iframe") && page.contains("src=\"http://tvchannel.example/player/213\""));
	}

	@Test
	public void aSectionFiltersTheGridAndRestartsPaging() {
		final FirstScreenSlidePagerActivity video = fromMenu(R.id.VideoTextLeftFrag);
		AbsListView grid = (AbsListView) video.findViewById(R.id.grid_video);
		waitForCount(grid, 10);
		scrollToEnd(grid);
		waitForCount(grid, 14);

		// chooseLayout shows the section list, which loads two sections.
		click(video, R.id.chooseLayout);
		View sections = video.findViewById(R.id.categoryListLayout);
		assertEquals(View.VISIBLE, sections.getVisibility());
		AbsListView sectionList = (AbsListView) video.findViewById(R.id.categoryList);
		waitForCount(sectionList, 2);
		sectionList.layout(sectionList.getLeft(), sectionList.getTop(), sectionList.getRight(), sectionList.getBottom());
		assertEquals("SHOWS", text(row(sectionList, 1), R.id.mySimpleText));
		sectionList.performItemClick(sectionList.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking SHOWS hides the list, writes its name into chooseVideo and replaces the grid
		// with that section's three videos.
		assertEquals(View.GONE, sections.getVisibility());
		assertEquals("SHOWS", text(video.getWindow().getDecorView(), R.id.chooseVideo));
		waitForCount(grid, 3);
		assertEquals("Guest: the robots", text(row(grid, 0), R.id.title));
		assertEquals("Drawing an episode", text(row(grid, 2), R.id.title));

		// section 1 has 11 videos: its first page again, then its second
		click(video, R.id.chooseLayout);
		waitForCount(sectionList, 2);
		// The item is clicked with a null view, so the section is picked from the position alone.
		sectionList.performItemClick(null, 0, 0);
		waitForCount(grid, 10);
		assertEquals("Episode 11", text(row(grid, 0), R.id.title));
		scrollToEnd(grid);
		waitForCount(grid, 11);
		assertEquals("Episode 3", text(row(grid, 10), R.id.title));
	}

	@Test
	public void aSectionPickedWhileTheLastOneLoadsShowsOnlyItsOwnVideos() {
		FirstScreenSlidePagerActivity video = fromMenu(R.id.VideoTextLeftFrag);
		AbsListView grid = (AbsListView) video.findViewById(R.id.grid_video);
		waitForCount(grid, 10);
		click(video, R.id.chooseLayout);
		AbsListView sectionList = (AbsListView) video.findViewById(R.id.categoryList);
		waitForCount(sectionList, 2);
		sectionList.performItemClick(null, 1, 1); // "Shows", whose first page is still loading
		// The list is reopened and section 0 picked without idling, while the "Shows" reply is
		// still pending.
		video.findViewById(R.id.chooseLayout).performClick();
		sectionList.performItemClick(null, 0, 0);
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		// After drain, only section 0's first page of 10 is shown, starting with Episode 11.
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("Episode 11", text(row(grid, 0), R.id.title));
	}

	// ---- blog ----

	@Test
	public void tabsWhoseRequestGetsNoAnswerStayEmpty() {
		// AppHost is told to leave the schedule, video and blog requests unanswered.
		AppHost.unanswered("/schedule/", "/statics/video/", "/blog/");
		FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		click(news, R.id.btnVideo);
		click(news, R.id.btnBlog);
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		// The blog list must have an adapter that is empty; a null adapter would throw here.
		assertEquals(0, ((AbsListView) news.findViewById(R.id.blog_list)).getAdapter().getCount());
	}

	@Test
	public void blogPagesInAndATapOpensThePost() {
		final FirstScreenSlidePagerActivity news = fromMenu(R.id.NewsTextLeftFrag);
		click(news, R.id.btnBlog);
		// The blog is reached through video, so the clock moves on 700 ms before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		AbsListView list = (AbsListView) news.findViewById(R.id.blog_list);
		waitForCount(list, 10);
		View first = row(list, 0);
		assertEquals("Quest week starts", text(first, R.id.blog_title));
		assertEquals("Robots at Lunch renewed", text(row(list, 2), R.id.blog_title));
		scrollToEnd(list);
		// The second page adds 3 posts to the first 10, and a further scroll at the last page must
		// not send a third request.
		waitForCount(list, 13);
		assertEquals(2, requestsFrom(BlogFragment.class));
		scrollToEnd(list); // the last page: no further request
		AppHost.settle(300);
		assertEquals(2, requestsFrom(BlogFragment.class));

		list.setSelection(0);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// Tapping the first post opens BlogElementActivity, whose title is filled in once its data
		// arrives, hence the wait.
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Activity post = AppHost.followNext(news);
		assertTrue(post instanceof BlogElementActivity);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(post.getWindow().getDecorView(), R.id.blogPostName).equals("Quest week starts");
			}
		});
		assertTrue(AppHost.texts(post.getWindow().getDecorView())
				.contains("Apply for the quest in the app and solve the tasks before the deadline."));
	}
}
