/*
 * Base RecyclerView holder that keeps the shared AndroidColors for subclasses. Both update hooks
 * do nothing here, so a subclass overrides whichever refresh it needs.
 */
package com.teltetro.android.ui.list;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltetro.android.util.AndroidColors;

public class AbstractHolder extends RecyclerView.ViewHolder {

    protected AndroidColors colors;

    public AbstractHolder(AndroidColors colors, final View itemView) {
        super(itemView);
        this.colors = colors;
    }

    @UiThread
    public void updatePlayingStatus(Long currentMediaId) {
        // Should be overridden by sub-classes
    }

    @UiThread
    public void update(long id) {
        // To be overridden
    }

}
