/*
 * A seek bar whose track layers can be recolored from a color set and which remembers its thumb
 * drawable. onCustomColors requires the progress drawable to be a LayerDrawable with three layers
 * under the seekbar ids: a GradientDrawable background and ClipDrawable secondary-progress and
 * progress layers. Any other layout fails on the casts.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.teltetro.android.R;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.IColorSupport;

public class TeltetroSeekBar extends AppCompatSeekBar implements IColorSupport {

    Drawable mThumb;
    public TeltetroSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public TeltetroSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TeltetroSeekBar(final Context context) {
        super(context);
    }

    public Drawable getSeekBarThumb() {
        return this.mThumb;
    }

    /**
     * SRC_ATOP paints the color only where each layer already draws, so each layer keeps its
     * shape. The background takes primary, the secondary progress takes primaryDark and the
     * progress takes accent.
     */
    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        final LayerDrawable progressDrawable = (LayerDrawable) getProgressDrawable();

        ((GradientDrawable)progressDrawable.findDrawableByLayerId(R.id.seekbar_background))
                .setColorFilter(new PorterDuffColorFilter(colors.primary, PorterDuff.Mode.SRC_ATOP));

        ((ClipDrawable)progressDrawable.findDrawableByLayerId(R.id.seekbar_secondaryProgress))
                .setColorFilter(new PorterDuffColorFilter(colors.primaryDark, PorterDuff.Mode.SRC_ATOP));

        ((ClipDrawable)progressDrawable.findDrawableByLayerId(R.id.seekbar_progress))
                .setColorFilter(new PorterDuffColorFilter(colors.accent, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * The drawable is recorded after the superclass has applied it, so getSeekBarThumb returns the
     * last thumb set, or null if none was set.
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }
}
