/*
 * Base for every row in the navigation drawer list: it holds a title, a selected flag and cached
 * accent and primary colors, and leaves the row view to subclasses. The colors are read lazily
 * from the app's color resources on first request, unless onCustomColors has already supplied
 * custom values, which then win. That callback also sets useWhite, which subclasses read to pick
 * text colors.
 */
package com.teltetro.android.navigation;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.teltetro.android.R;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.IColorSupport;

public abstract class AbstractNavigationListModel implements IColorSupport {
    /**
     * Stays true until onCustomColors copies the value from a color set; subclasses read the field
     * directly instead of through a getter.
     */
    protected boolean useWhite = true;

    @ColorInt
    private int accentColor = -1;
    @ColorInt
    private int primaryColor = -1;

    private boolean selected = false;
    private String title = null;

    public AbstractNavigationListModel(String title) {
        this.title = title;
    }

    public abstract View getView(Context context, int position, View convertView, ViewGroup parent);

    @ColorInt
    public int getAccentColor(@NonNull Context context) {
        if (-1 != accentColor) return accentColor;

        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        return accentColor;
    }

    @ColorInt
    public int getPrimaryColor(@NonNull Context context) {
        if (-1 != primaryColor) return primaryColor;

        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        return primaryColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Default click handling only calls Ln.v, so rows that don't override it have no effect when
     * tapped.
     */
    public void onItemClicked(Context context, Navigation navigation) {
        Ln.v("Nothing done !");    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Callback used when new colors are available.
     * <p>
     *     Subclass can override this method and must call the parent's one.
     * </p>
     * @param colors new colors.
     */
    @Override
    @CallSuper
    public void onCustomColors(@NonNull AndroidColors colors) {
        accentColor = colors.accent;
        useWhite = colors.useWhite;
        primaryColor = colors.primary;

    }
}
