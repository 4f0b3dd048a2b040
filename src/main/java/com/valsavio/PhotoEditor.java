/*
 * Lets the user take or pick a picture and shows it, keeping that picture when the activity is
 * recreated. selectImage starts the camera or the gallery for a result. onActivityResult turns
 * either reply into a file path, and showPhoto checks that the file exists before handing it to
 * LoadPhoto. LoadPhoto decodes and downsizes the picture on a worker thread and puts it on screen.
 * The only state kept is the path of the last picture that decoded, which onSaveInstanceState and
 * onCreate pass through the saved Bundle.
 */
package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Photo editor screen: title bar with back, take or pick a photo (CommonFunctions.selectImage) and show it
 */
public class PhotoEditor extends Activity {

	private static final int REQUEST_CAMERA = 1;		// CommonFunctions.selectImage: camera, result in photo.jpg
	private static final int REQUEST_GALLERY = 4;		// CommonFunctions.selectImage: gallery, result in data.getData()
	private static final int MAX_SIDE = 2048;			// largest side of the shown bitmap, px

	private Context mContext;
	private CommonFunctions commonFunct;
	private ImageView photoView;
	private TextView hintText;
	/**
	 * Set only in LoadPhoto.onPostExecute after a successful decode, so a path that failed to
	 * decode never goes into the instance state.
	 */
	private String mPhotoPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both window calls come before setContentView, because Android rejects
		// requestWindowFeature once content has been set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_editor);
		mContext = this;
		commonFunct = new CommonFunctions(mContext);
		commonFunct.setTitleWithBack(this, R.string.photoEditorTitle);

		hintText = (TextView) findViewById(R.id.hintInPhotoEditor);
		hintText.setTypeface(commonFunct.customTypeFace2);
		photoView = (ImageView) findViewById(R.id.photoInPhotoEditor);
		Button selectBtn = (Button) findViewById(R.id.selectPhotoInPhotoEditor);
		selectBtn.setTypeface(commonFunct.customTypeFace1);
		View.OnClickListener select = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dialog: take a photo / pick from gallery / cancel
				commonFunct.selectImage();
			}
		};
		selectBtn.setOnClickListener(select);
		photoView.setOnClickListener(select);

		// After recreation the photo is decoded again from the saved path; if the file has gone
		// meanwhile, showPhoto shows the error hint instead.
		if (savedInstanceState != null && savedInstanceState.containsKey("photoPath")) {
			showPhoto(savedInstanceState.getString("photoPath"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker returns here without touching the screen, so a photo
		// already shown stays.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CAMERA:
			// The camera reply's Intent is not read; the picture is taken from photo.jpg on
			// external storage.
			showPhoto(new File(Environment.getExternalStorageDirectory(), "photo.jpg").getAbsolutePath());
			break;
		case REQUEST_GALLERY:
			// A gallery reply without a URI shows the error hint rather than being ignored.
			Uri photoUri = (data == null) ? null : data.getData();
			if (photoUri != null)
				showPhoto(copyToCache(photoUri));
			else
				showError();
			break;
		default:
			break;
		}
	}

	/*
	 * Copy the picked picture (bytes as they are, EXIF kept) into a private file
	 * Return the file path, or null on failure
	 */
	private String copyToCache(Uri uri) {
		// Every gallery pick overwrites this same cache file, so only the latest copy exists.
		// Turning the URI into a plain path lets showPhoto check the file and lets the path go
		// into the instance state.
		File out = new File(getCacheDir(), "photo_editor.jpg");
		InputStream in = null;
		OutputStream os = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			os = new FileOutputStream(out);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop; the bytes are copied
			// unchanged, with no decoding.
			while ((n = in.read(buf)) > 0)
				os.write(buf, 0, n);
			return out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (os != null) os.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/*
	 * Decode the photo off the main thread and show it
	 */
	private void showPhoto(String path) {
		// A null path from a failed copy and a missing file both stop here, before any task is
		// started.
		if (path == null || !new File(path).isFile()) {
			showError();
			return;
		}
		new LoadPhoto().execute(path);
	}

	private void showError() {
		hintText.setText(R.string.ifErrorInAlert);
		hintText.setVisibility(View.VISIBLE);
	}

	private class LoadPhoto extends AsyncTask<String, Integer, Bitmap> {
		private String path;

		@Override
		protected Bitmap doInBackground(String... args) {
			// The path is kept in the task so onPostExecute can record it; AsyncTask makes values
			// set in doInBackground visible there.
			path = args[0];
			try {
				Bitmap bmp = commonFunct.getImageFromResourse(path, 100);
				// Example: a 4000x3000 picture gives scale 2048/4000 = 0.512 and is resized to
				// 2048x1536; a 1600x1200 picture is kept as it is.
				if (bmp != null && Math.max(bmp.getWidth(), bmp.getHeight()) > MAX_SIDE) {
					float scale = (float) MAX_SIDE / Math.max(bmp.getWidth(), bmp.getHeight());
					bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale),
							Math.round(bmp.getHeight() * scale), true);
				}
				return bmp;
			} catch (Throwable e) { // no image in the file, OutOfMemory
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// A late decode makes no view changes on an activity that is finishing.
			if (isFinishing())
				return;
			if (bmp == null) {
				showError();
				return;
			}
			// Only a picture that decoded becomes the saved path and hides the hint.
			mPhotoPath = path;
			photoView.setImageBitmap(bmp);
			hintText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is stored when no photo has been shown, and onCreate tests for that with
		// containsKey.
		if (mPhotoPath != null)
			outState.putString("photoPath", mPhotoPath);
	}
}
