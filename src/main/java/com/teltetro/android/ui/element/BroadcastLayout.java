/*
 * Shows a broadcast element with the shared element layout, then forces the time-and-duration view
 * visible. Its updatePlayStatus replaces the parent's behaviour without calling super, so the play
 * control stays hidden.
 */
package com.teltetro.android.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;

public class BroadcastLayout extends AbstractElementLayout {
    public BroadcastLayout(Context context) {
        super(context);
    }

    public BroadcastLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BroadcastLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateGuiInUiThread(RemoteConfig config, ProgramElement element) {
        super.updateGuiInUiThread(config, element);

        // The null check lets this work with a layout that has no time-and-duration view.
        if(timeAndDuration!=null)
            timeAndDuration.setVisibility(View.VISIBLE);
    }

    @Override
    public void updatePlayStatus(ProgramElement element) {
        play.setVisibility(View.GONE);
    }
}
