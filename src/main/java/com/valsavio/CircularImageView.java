package com.valsavio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * ImageView that shows its image clipped to a circle.
 * Optional extras drawn over the image: a dark veil (setBlackoutAlpha),
 * a ring on the edge (setBorder1Width) and a highlight ring (addFocus / removeFocus).
 */
public class CircularImageView extends ImageView {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final int BORDER1_COLOR = Color.WHITE;
	private static final int FOCUS_COLOR_DEFAULT = Color.parseColor("#FFD600");

	private final Path mCirclePath = new Path();
	private final Paint mVeilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFocusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int mBorder1Width = 0;		// px
	private int mBlackoutAlpha = 0;		// 0..255
	private boolean mHighlighted = false;

	public CircularImageView(Context context) {
		super(context);
		init(null);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/*
	 * Paints and default scale type (the image fills the circle unless the layout asks otherwise)
	 */
	private void init(AttributeSet attrs) {
		// CENTER_CROP only when the layout does not set android:scaleType itself.
		if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null)
			setScaleType(ScaleType.CENTER_CROP);
		mVeilPaint.setStyle(Paint.Style.FILL);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(BORDER1_COLOR);
		mFocusPaint.setStyle(Paint.Style.STROKE);
		int focusColor = FOCUS_COLOR_DEFAULT;
		try {
			// If the colour resource cannot be read, the default yellow stays.
			focusColor = getResources().getColor(R.color.yellow2x2);
		} catch (Throwable e) {
			// keep the default colour
		}
		mFocusPaint.setColor(focusColor);
	}

	/*
	 * Width in px of the ring drawn on the edge of the circle (0 = no ring)
	 */
	public void setBorder1Width(int width) {
		// Negative widths become 0 (no ring).
		mBorder1Width = Math.max(0, width);
		invalidate();
	}

	/*
	 * Alpha (0..255) of a black veil drawn over the image (0 = no veil)
	 */
	public void setBlackoutAlpha(int alpha) {
		// Clamped to 0..255: 300 gives 255 and -5 gives 0.
		mBlackoutAlpha = Math.max(0, Math.min(255, alpha));
		invalidate();
	}

	/*
	 * Show the highlight ring
	 */
	public void addFocus() {
		mHighlighted = true;
		invalidate();
	}

	/*
	 * Hide the highlight ring
	 */
	public void removeFocus() {
		mHighlighted = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int contentW = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentH = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn before layout, or when padding takes up the whole view.
		if (contentW <= 0 || contentH <= 0) {
			return;
		}
		float cx = getPaddingLeft() + contentW / 2f;
		float cy = getPaddingTop() + contentH / 2f;
		// Example: content 200x120 gives radius 60, centred in the content box.
		float radius = Math.min(contentW, contentH) / 2f;

		// image, clipped to the circle
		mCirclePath.reset();
		mCirclePath.addCircle(cx, cy, radius, Path.Direction.CW);
		// The clip is undone before the overlays, so the veil and rings use their own geometry.
		int saved = canvas.save();
		canvas.clipPath(mCirclePath);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);

		// dark veil
		if (mBlackoutAlpha > 0) {
			mVeilPaint.setColor(Color.argb(mBlackoutAlpha, 0, 0, 0));
			canvas.drawCircle(cx, cy, radius, mVeilPaint);
		}
		// ring on the edge
		if (mBorder1Width > 0) {
			// A stroke is centred on its circle, so drawing at radius - w/2 keeps the ring inside
			// the edge. Radius 60, width 10: circle 55, ring covers 50..60. The width never
			// exceeds the radius.
			float w = Math.min(mBorder1Width, radius);
			mBorderPaint.setStrokeWidth(w);
			canvas.drawCircle(cx, cy, radius - w / 2f, mBorderPaint);
		}
		// highlight ring
		if (mHighlighted) {
			// At least 3 px, otherwise radius/8: radius 60 gives 7.5 px.
			float w = Math.max(3f, radius / 8f);
			mFocusPaint.setStrokeWidth(w);
			canvas.drawCircle(cx, cy, radius - w / 2f, mFocusPaint);
		}
	}
}
