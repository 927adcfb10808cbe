/*
 * A text view drawn as a square badge, with white text over a bitmap rendered from a vector
 * drawable that fills the whole view. onMeasure grows the text's natural size by PADDING pixels in
 * each direction, fits it to the parent's spec, then forces both sides to the larger value. onDraw
 * rasterises the drawable at that measured size, then lets TextView draw the text on top.
 */
package com.teltetro.android.freemium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.teltetro.android.R;

public class CircleTextView extends AppCompatTextView {
	private static final int PADDING = 30;

	private Paint mCirclePaint = new Paint();

	public CircleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mCirclePaint.setStyle(Paint.Style.FILL);
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setColor(Color.GREEN);

		setTextColor(Color.WHITE);
	}

	public static Bitmap getBitmapFromVectorDrawable(Context context, int desiredWidth, int desiredHeight, int drawableId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);

		// Wrap the drawable with the compat layer before Lollipop
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Wrapping and mutating give this drawable its own state, so changing it does not
			// alter other users of the same resource.
			drawable = (DrawableCompat.wrap(drawable)).mutate();
		}

		Bitmap bitmap = Bitmap.createBitmap(
				desiredWidth,
				desiredHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds must match the canvas, or the drawable would not fill the bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A new bitmap is rendered on every draw, at the size from the last measure.
		canvas.drawBitmap(getBitmapFromVectorDrawable(getContext(), getMeasuredWidth(), getMeasuredHeight(), R.drawable.free), 0, 0, mCirclePaint);

		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// compensate for the growth of TextView by PADDING
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: text measured 100x40 under unconstrained specs gives w=130 and h=70, and the
		// branch below makes the view 130x130.
		int w = resolveSize(getMeasuredWidth() + PADDING, widthMeasureSpec);
		int h = resolveSize(getMeasuredHeight() + PADDING, heightMeasureSpec);

		// we need a square
		if (w > h) {
			setMeasuredDimension(w, w);
		} else {
			setMeasuredDimension(h, h);
		}
	}

	public void setCircleColor(@ColorInt int color) {
		mCirclePaint.setColor(color);
	}
}
