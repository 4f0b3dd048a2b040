package com.valsavio;

import android.content.Context;
import android.graphics.Bitmap;

/*
 * Blur of a bitmap in plain Java (no views touched, safe on a worker thread).
 * Two box-blur passes in each direction (a triangle kernel, like a stack blur of the same radius).
 */
public class myBlur {

	/*
	 * Return a blurred copy of the bitmap; the source is not changed.
	 * Receive context (unused, kept for the callers), bitmap, blur radius in px.
	 * radius < 1 gives an unblurred copy; a null or empty bitmap gives null.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		if (sentBitmap == null || sentBitmap.isRecycled())
			return null;
		int w = sentBitmap.getWidth();
		int h = sentBitmap.getHeight();
		if (w <= 0 || h <= 0)
			return null;

		// Each pixel is an int: a 1000x1000 bitmap needs 4 MB here and 4 MB more in tmp.
		int[] pixels = new int[w * h];
		sentBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		if (radius >= 1) {
			// Two box passes of width 2r+1 make a triangle of width 4r+1, close to 2*radius+1. For
			// example, radius 10 gives r 5 and a span of 21 px.
			int r = Math.max(1, radius / 2);
			int[] tmp = new int[w * h];
			for (int pass = 0; pass < 2; pass++) {
				boxBlur(pixels, tmp, w, h, r, true);
				// Rows go into tmp and columns come back into pixels, so each pass ends with the
				// result in pixels.
				boxBlur(tmp, pixels, w, h, r, false);
			}
		}

		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/*
	 * One box blur pass of radius r along rows (horizontal) or columns, edges clamped.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int div = 2 * r + 1;
		// half equals r. Adding it rounds to the nearest value: a sum of 23 with div 5 gives
		// (23+2)/5 = 5.
		int half = div / 2;
		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * w : line;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[start + clamp(i, len) * step];
				// >>> keeps alpha unsigned. With >> an opaque pixel would add -1 instead of 255.
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[start + i * step] = (((sa + half) / div) << 24) | (((sr + half) / div) << 16)
						| (((sg + half) / div) << 8) | ((sb + half) / div);
				// The window slides by adding the pixel entering at i+r+1 and dropping the one
				// leaving at i-r. Clamping repeats the edge pixels.
				int pIn = in[start + clamp(i + r + 1, len) * step];
				int pOut = in[start + clamp(i - r, len) * step];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
