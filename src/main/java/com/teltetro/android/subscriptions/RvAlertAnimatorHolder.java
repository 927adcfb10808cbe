/*
 * Row holder for animator subscriptions. After the shared item binding, it colours a
 * NetworkCircleImageView and lets the subscription load its own image into it.
 */
package com.teltetro.android.subscriptions;

import android.view.View;

import com.teltetro.android.R;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.ui.NetworkCircleImageView;
import com.teltetro.android.util.AndroidColors;

public class RvAlertAnimatorHolder extends AbstractItemHolder {
    protected final NetworkCircleImageView image;

    public RvAlertAnimatorHolder(View v, AndroidColors colors) {
        super(v, colors);
        image = v.findViewById(R.id.subscribtion_image);
    }

    @Override
    public void setAlert(AbstractSubscription alert, boolean selected) {
        super.setAlert(alert, selected);
        // Colours are applied before the null check, so the error image gets them too.
        if (colors!=null) colors.setColor(image);
        // A null subscription is logged and shows the error drawable instead of an image.
        if (alert == null) {
            Ln.w("No subscribtion provided.");
            image.setImageResource(R.drawable.ic_error);
            return;
        }
        alert.loadImage(image);
    }
}
