/*
 * Base row holder for the subscription list. It keeps the colours passed in at creation, and each
 * subclass fills its view for one subscription, or for null, through setAlert.
 */
package com.teltetro.android.subscriptions;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltetro.android.util.AndroidColors;

public abstract class RvAlertHolder extends RecyclerView.ViewHolder {
    protected final AndroidColors colors;

    public RvAlertHolder(View v, AndroidColors colors) {
        super(v);
        this.colors = colors;
    }

    abstract void setAlert(AbstractSubscription alert, boolean selected);
}
