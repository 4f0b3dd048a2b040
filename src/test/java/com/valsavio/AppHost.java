package com.valsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** The host's part for tests and StartApp: starts activities as the system would and lets async work finish. */
final class AppHost {
	private AppHost() {
	}

	/** Background tasks started by the app and not yet finished; they run one after another, as AsyncTask.execute does. */
	private static final AtomicInteger running = new AtomicInteger();
	/** The app's classes that started those tasks, in order. */
	static final List<String> started = new CopyOnWriteArrayList<String>();

	/**
	 * The default selector is captured before any test replaces it, so startServer can put it
	 * back.
	 */
	private static final ProxySelector DIRECT = ProxySelector.getDefault();

	static void startServer() {
		StubServer.start();
		// This clears whatever the server holds from an earlier test.
		StubServer.reset();
		started.clear();
		// This undoes unanswered() from an earlier test.
		ProxySelector.setDefault(DIRECT);
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(final Runnable task) {
				// The first com.valsavio frame outside AppHost and the test classes is the app
				// class that called execute.
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().startsWith("com.valsavio.") && !e.getClassName().startsWith(AppHost.class.getName())
							&& !e.getClassName().contains("Test")) {
						started.add(e.getClassName());
						break;
					}
				running.incrementAndGet();
				// The serial executor keeps tasks one at a time. The counter covers queued tasks
				// too, so drain waits for them.
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					public void run() {
						try {
							task.run();
						} finally {
							// The decrement is in finally so a throwing task is still counted off.
							// Otherwise drain would wait the full 20 s.
							running.decrementAndGet();
						}
					}
				});
			}
		});
	}

	/** Until the next startServer, requests to paths with these endings get no answer, as when offline: they go to a proxy that is not there. */
	static void unanswered(final String... ends) {
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				for (String end : ends)
					if (uri.getPath().endsWith(end))
						return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
				return DIRECT.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** Lets the app's requests finish inside the test that started them, so no reply lands in the next test. */
	static void drain() {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return running.get() == 0;
			}
		}, 20000);
	}

	/** Runs the main looper until the condition holds (background tasks post back to it), at most timeoutMs. */
	static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				// Idling first lets results that background tasks posted run before the condition
				// is checked.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return true;
				if (System.currentTimeMillis() > end)
					return false;
				// The sleep gives background threads time to progress between checks.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets pending async work and main-looper messages run for a while. */
	static void settle(long ms) {
		final long end = System.currentTimeMillis() + ms;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		}, ms);
	}

	/** Creates, starts and resumes the activity an Intent names. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() runs create, start, postCreate and resume.
			T activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The next activity that the app asked to start, started; null when none. */
	static <T extends Activity> T followNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : AppHost.<T>launch(next);
	}

	/** Starts the activity that caller started for a result, lets the test act on it, and hands its result back. */
	static Activity resultOf(Activity caller, Activity callee, Intent started) {
		org.robolectric.shadows.ShadowActivity shadow = shadowOf(callee);
		// The callee's result code and Intent go to the caller's onActivityResult for the Intent
		// it started.
		shadowOf(caller).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return caller;
	}

	/** Texts of the shown TextViews (buttons included) under a view. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Hidden views and everything under them are skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** The system's media provider: a file handed to the camera is scanned (Intent.maybeConvertFileToContentUri). */
	static void installMediaProvider() {
		Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
	}

	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The reply maps the path in arg to its file Uri.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
