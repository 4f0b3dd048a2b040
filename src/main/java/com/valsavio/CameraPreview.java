package com.valsavio;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/*
 * Surface showing the camera preview.
 * On surface creation it sets the preview display, the preview callback and starts the preview.
 * The camera may be null (nothing is shown). The camera is owned by the caller: never released here.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String mTag = "CameraPreview";
	private Camera mCamera;
	private PreviewCallback mPreviewCallback;

	public CameraPreview(Context context, Camera camera, PreviewCallback previewCallback) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCallback;
		// The preview starts in surfaceCreated, because setPreviewDisplay needs a surface that
		// exists.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null || holder.getSurface() == null)
			return;
		// restart the preview on the changed surface
		try {
			// Stopped before the display is set again. Stopping a preview that was not running is
			// tolerated.
			mCamera.stopPreview();
		} catch (Exception e) {
			// preview was not running
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// the owner of the camera stops and releases it
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(holder);
			// A null callback clears any callback set earlier on this camera.
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
		} catch (Exception e) {
			// IOException, or RuntimeException when the camera was already released
			Log.e(mTag, "Error starting camera preview: " + e.getMessage());
		}
	}
}
