/*
 * Placeholder row holder for when the adapter has no subscriptions to show: help inflates the
 * empty-list layout and noData the offline layout. Both go through one private constructor.
 * setAlert ignores its arguments because these rows carry no subscription.
 */
package com.teltetro.android.subscriptions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetro.android.R;
import com.teltetro.android.util.AndroidColors;

public class RVAlertEmptyHolder extends RvAlertHolder {
    private RVAlertEmptyHolder(View v, AndroidColors colors) {
        super(v, colors);
    }

    static RVAlertEmptyHolder help(ViewGroup parent, AndroidColors colors) {
        View help = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_rv_empty, parent, false);
        return new RVAlertEmptyHolder(help, colors);
    }

    static RVAlertEmptyHolder noData(ViewGroup parent, AndroidColors colors) {
        View noData = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_rv_no_data, parent, false);
        return new RVAlertEmptyHolder(noData, colors);
    }

    @Override
    void setAlert(AbstractSubscription alert, boolean selected) {
        // Nothing to do
    }
}
