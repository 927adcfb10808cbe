/*
 * Wraps the activity's two floating action buttons and forwards their clicks to the fragment that
 * is currently selected in the pager. Both buttons start disabled and hidden. Each carries a
 * string tag that is passed unchanged to the fragment's onFloatingButtonClicked, so the fragment
 * can tell the buttons apart. Navigation's pager adapter and selectedFragmentIndex are read at
 * click time, so the target follows whichever page Navigation last recorded.
 */
package com.teltetro.android.navigation;

import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.teltetro.android.R;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.ui.AbstractTeltetroFragment;
import com.teltetro.android.util.AndroidColors;

public class FloatingButtons implements View.OnClickListener {

    public static final String TAG_GENERIC = "GENERIC";
    public static final String TAG_VIDEO = "VIDEO";
    public static final int TAG_KEY = 123456;

    public final FloatingActionButton generic;
    public final FloatingActionButton video;
    private final Navigation navigation;

    FloatingButtons(@NonNull Navigation navigation) {
        this.navigation = navigation;

        generic = this.navigation.getActivity().findViewById(R.id.button_floating);
        generic.setEnabled(false);
        generic.setVisibility(View.GONE);
        generic.setTag(TAG_GENERIC);
        generic.setOnClickListener(this);

        video = this.navigation.getActivity().findViewById(R.id.button_video);
        video.setEnabled(false);
        video.setVisibility(View.GONE);
        video.setTag(TAG_VIDEO);
        video.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (null == v) return;

        Object flag = v.getTag();
        // When no fragment exists at the recorded index, the click is dropped after the Ln.v call.
        AbstractTeltetroFragment fragment = navigation.mPagerAdapter.getExistingFragmentAt(navigation.selectedFragmentIndex);
        Ln.v("Floating button %s, clicked=%s, fragment=%s", v, flag, fragment);

        if(null != fragment) {
            fragment.onFloatingButtonClicked(flag);
        }
    }

    /**
     * A null color set leaves both buttons with their current colors.
     */
    void setColors(AndroidColors colors) {
        if (null == colors) return;
        colors.setColor(generic);
        colors.setColor(video);
    }

    public void setEnabled(boolean enabled) {
        if (generic != null) generic.setEnabled(enabled);
        if (video != null) video.setEnabled(enabled);
    }

    public void setVisibility(int visibility) {
        if (generic != null) generic.setVisibility(visibility);
        if (video != null) video.setVisibility(visibility);
    }
}
