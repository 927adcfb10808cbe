package com.teltetro.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Round image of users, animators, guests and commenters, drawn clipped to a circle with a border.
 * Its bitmap is set by ImageHelper.loadImage, never through setImageUrl.
 */
public class NetworkCircleImageView extends NetworkImageView {
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();

	public NetworkCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		borderPaint.setColor(Color.TRANSPARENT);
	}

	public void setBorderColor(@ColorInt int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// NetworkImageView clears the image on layout when no URL is set, which would erase the
		// bitmap ImageHelper.loadImage sets here, so its URL logic is skipped.
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float cx = getWidth() / 2f;
		final float cy = getHeight() / 2f;
		final float radius = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2, borderPaint);
	}
}
