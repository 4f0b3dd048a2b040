/*
 * Starts the photo editor, the augmented-reality screen and the physics prototype under
 * Robolectric and drives them with results, surface callbacks and touch events. Photos are real
 * JPEG bytes made with javax.imageio. They are written where the camera result is read, or
 * registered with the content resolver for a gallery Uri. The editor is then polled until its
 * ImageView holds a bitmap of the expected width. The physics tests advance the main looper by
 * fixed times and compare icon positions, finding each icon by the drawable resource its
 * background came from.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The photo editor, augmented reality and the physics prototype, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private static <T extends Activity> T start(Class<T> screen) {
		// An explicit Intent for the screen, launched through AppHost as the app would start it.
		return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/**
	 * A blank RGB image encoded as JPEG; its width later tells which photo the editor shows.
	 */
	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Taps "select" and picks the chooser's item; returns what it started. */
	private static IntentForResult choose(PhotoEditor editor, int item, String action) {
		// Item 0 of the dialog asks for the camera and item 1 for the gallery. When the request is
		// wrapped in ACTION_CHOOSER, the Intent inside EXTRA_INTENT is the one checked against
		// action.
		editor.findViewById(R.id.selectPhotoInPhotoEditor).performClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		Intent asked = started.intent.getAction().equals(Intent.ACTION_CHOOSER)
				? (Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT) : started.intent;
		assertEquals(action, asked.getAction());
		return started;
	}

	private static void shows(final PhotoEditor editor, final int width) {
		final ImageView photo = (ImageView) editor.findViewById(R.id.photoInPhotoEditor);
		// Polled because decoding may finish after the result is delivered. Width 64 identifies
		// the camera photo and 30 the gallery one.
		GameZoneTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return photo.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == width;
			}
		});
		assertEquals(View.GONE, editor.findViewById(R.id.hintInPhotoEditor).getVisibility());
	}

	@Test
	public void photoEditorShowsATakenOrPickedPhotoAndBackClosesIt() throws Exception {
		PhotoEditor editor = start(PhotoEditor.class);
		assertNull(((ImageView) editor.findViewById(R.id.photoInPhotoEditor)).getDrawable());

		// the camera writes photo.jpg, as asked
		AppHost.installMediaProvider();
		IntentForResult camera = choose(editor, 0, MediaStore.ACTION_IMAGE_CAPTURE);
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "photo.jpg"));
		out.write(jpeg(64, 48));
		out.close();
		// Null data, as from a camera that wrote to the requested file, so the editor must read
		// photo.jpg itself.
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
		shows(editor, 64);

		// the gallery hands back a content address
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Registering the stream lets the resolver open this Uri without a media provider behind
		// it.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(jpeg(30, 20)));
		IntentForResult gallery = choose(editor, 1, Intent.ACTION_PICK);
		shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		shows(editor, 30);

		// The title bar's left button finishes the editor.
		editor.findViewById(R.id.LeftButtonInTitle).performClick();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void augmentedRealityShowsTheCameraPreviewAndBackReleasesTheCamera() {
		// setup runs through resume, so the preview frame already holds exactly one SurfaceView.
		ActivityController<AugmentedReality> controller = Robolectric.buildActivity(AugmentedReality.class).setup();
		AugmentedReality ar = controller.get();
		ViewGroup frame = (ViewGroup) ar.findViewById(R.id.previewInAugmentedReality);
		assertEquals(1, frame.getChildCount());
		SurfaceView preview = (SurfaceView) frame.getChildAt(0);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder); // the system creates the surface
		// The camera is read by reflection from the field mCamera, so renaming that field breaks
		// this test.
		Camera camera = ReflectionHelpers.getField(ar, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(holder, shadowOf(camera).getPreviewDisplay());
		assertEquals(View.GONE, ar.findViewById(R.id.noCameraInAugmentedReality).getVisibility());

		ar.findViewById(R.id.LeftButtonInTitle).performClick();
		assertTrue(ar.isFinishing());
		controller.pause().stop().destroy(); // the system closes the finished screen
		// Release is checked only after the destroy callbacks have run.
		assertTrue(shadowOf(camera).isReleased());
	}

	/**
	 * Matches a child whose background was created from the given resource id; it throws
	 * AssertionError when none matches.
	 */
	private static View icon(ViewGroup world, int drawable) {
		for (int i = 0; i < world.getChildCount(); i++) {
			View v = world.getChildAt(i);
			if (v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == drawable)
				return v;
		}
		throw new AssertionError("no icon " + drawable);
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, with meta state 0.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void physicsPrototypeBodiesMoveWhenFlungAndIconsOpenTheirScreens() {
		TryAnimate2DBox box = start(TryAnimate2DBox.class);
		ViewGroup world = (ViewGroup) box.findViewById(R.id.mainFrameLayout);
		// Advancing 100 ms first lets posted layout and placement run before positions are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View pong = icon(world, R.drawable.game_icon_button_push);
		float x = pong.getX(), y = pong.getY();
		// Centre of the icon, taking its height from the layout params.
		float cx = x + pong.getWidth() / 2f, cy = y + pong.getLayoutParams().height / 2f;

		// left alone, it stays
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// After 300 ms untouched the icon has moved less than half a pixel.
		assertEquals(x, pong.getX(), 0.5);

		// a fling to the right throws it
		touch(pong, MotionEvent.ACTION_DOWN, cx, cy);
		touch(pong, MotionEvent.ACTION_MOVE, cx + 80, cy);
		touch(pong, MotionEvent.ACTION_UP, cx + 80, cy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// An 80 px drag and release moves it more than 20 px in 300 ms. Nothing may be started,
		// since a drag is no tap.
		assertTrue(pong.getX() > x + 20);
		assertNull(shadowOf(box).getNextStartedActivity());

		// a tap opens the screen the icon names
		int[][] icons = { { R.drawable.game_icon_button_push, 0 }, { R.drawable.photoeditor_button_push, 1 },
				{ R.drawable.ar_icon_push, 2 } };
		// The second number of each icons row indexes this array.
		Class<?>[] screens = { GamePong.class, PhotoEditor.class, AugmentedReality.class };
		for (int[] i : icons) {
			View v = icon(world, i[0]);
			// A down and an up at the same point form a tap. Each tap must start the screen paired
			// with the icon's drawable.
			touch(v, MotionEvent.ACTION_DOWN, v.getX() + 5, v.getY() + 5);
			touch(v, MotionEvent.ACTION_UP, v.getX() + 5, v.getY() + 5);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(box).getNextStartedActivity();
			assertNotNull(next);
			assertEquals(screens[i[1]].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void physicsPrototypeStopsWhenClosed() {
		ActivityController<TryAnimate2DBox> controller = Robolectric.buildActivity(TryAnimate2DBox.class).setup();
		ViewGroup world = (ViewGroup) controller.get().findViewById(R.id.mainFrameLayout);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View pong = icon(world, R.drawable.game_icon_button_push);
		float cx = pong.getX() + pong.getWidth() / 2f, cy = pong.getY() + pong.getLayoutParams().height / 2f;
		touch(pong, MotionEvent.ACTION_DOWN, cx, cy);
		touch(pong, MotionEvent.ACTION_MOVE, cx + 80, cy);
		// Destroyed mid-drag, without an UP. After 300 ms more the icon must not have moved by
		// more than 0.01 px.
		controller.pause().stop().destroy();
		float x = pong.getX();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(x, pong.getX(), 0.01);
	}
}
