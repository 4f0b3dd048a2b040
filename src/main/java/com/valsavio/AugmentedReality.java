/*
 * Shows the back camera's live picture full-screen under a title bar with a back button, or a "no
 * camera" text when the camera cannot be opened. onCreate sets up the window and finds the preview
 * frame and the text. onResume opens the camera, turns it to the screen's rotation and puts a new
 * CameraPreview into the frame. onPause stops and releases the camera and removes that preview, so
 * mCamera and mPreview are set together in onResume and cleared together in onPause.
 */
package com.valsavio;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Augmented reality screen: title bar with back and a full-screen camera preview.
 * The camera is opened in onResume and released in onPause.
 */
public class AugmentedReality extends Activity {

	private Context mContext;
	private CommonFunctions commonFunct;
	private FrameLayout previewFrame;
	private TextView noCameraText;
	private Camera mCamera = null;
	private CameraPreview mPreview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android only accepts a window feature request before content is added, so this must stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.augmented_reality);
		mContext = this;
		commonFunct = new CommonFunctions(mContext);
		commonFunct.setTitleWithBack(this, R.string.augmentedRealityTitle);

		previewFrame = (FrameLayout) findViewById(R.id.previewInAugmentedReality);
		noCameraText = (TextView) findViewById(R.id.noCameraInAugmentedReality);
		noCameraText.setTypeface(commonFunct.customTypeFace2);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			mCamera = null;
		}
		if (mCamera != null)
			setDisplayOrientation(mCamera);
		// The preview is added even without a camera; CameraPreview then starts nothing and the
		// frame stays empty.
		mPreview = new CameraPreview(mContext, mCamera, null);
		// Clears any view left in the frame, so only one preview is shown.
		previewFrame.removeAllViews();
		previewFrame.addView(mPreview, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		noCameraText.setVisibility(mCamera == null ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			try {
				// The callback is cleared before stopping; if stopping throws, the camera is still
				// released below.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			} catch (Exception e) {
				// preview was not running
			}
			mCamera.release();
			mCamera = null;
		}
		if (mPreview != null) {
			previewFrame.removeView(mPreview);
			mPreview = null;
		}
	}

	/*
	 * Turn the preview to match the screen rotation (Camera.open() opens the first back camera)
	 */
	private void setDisplayOrientation(Camera camera) {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Stops at the first back camera; if no camera faces back, info keeps the data of the
			// last camera checked.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					break;
			}
			int degrees = 0;
			switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: break;
			}
			int result;
			// Example: a front camera with orientation 270 on a screen turned 90 gives
			// (270+90)%360 = 0, then (360-0)%360 = 0, since the front preview is mirrored.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360;
			} else {
				// Example: a back camera with orientation 90 on a screen turned 90 gives
				// (90-90+360)%360 = 0; the +360 keeps the result from going negative.
				result = (info.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(result);
		} catch (Exception e) {
			// keep the default orientation
		}
	}
}
