package com.teltetro.android.subscriptions;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.AndroidColors;

/**
 * Specialization of RvAlertHolder that uses the text description derived from
 * the alert to compute readable content.
 */
public class AbstractItemHolder extends RvAlertHolder {
    /**
     * Text view that contains human-readable information about the alert.
     */
    protected final TextView text;

    /**
     * Shows whether the subscription is selected or not.
     */
    protected final CheckBox selected;

    /**
     * Subscription shown in this holder's views.
     */
    private AbstractSubscription current = null;

    /**
     * Constructor
     *
     * @param itemView Item view to use.
     * @param colors   Colors configuration.
     */
    public AbstractItemHolder(View itemView, AndroidColors colors) {
        super(itemView, colors);

        text = itemView.findViewById(R.id.description);
        selected = itemView.findViewById(R.id.subscribtion_selected);
    }

    /**
     * Subclasses must call this from any override. Text is filled in later, once both the config
     * and the readable string have arrived.
     */
    @CallSuper
    @Override
    public void setAlert(AbstractSubscription subscription, final boolean checked) {
        // Colors are optional; without them the views keep their default colors.
        if (colors != null) {
            colors.setColor(text);
            colors.setColor(selected);
        }

        // A null subscription shows the error text and clears the check box, but leaves current as
        // it was.
        if (subscription == null) {
            Ln.w("No subscribtion provided.");
            text.setText(R.string.subscription_alert_update_error);
            selected.setChecked(false);
            return;
        }

        // Skip update if same data.
        if (current != null &&
                current.getSubscriptionId() == subscription.getSubscriptionId()
                && checked == selected.isChecked()) {
            // The same subscription id with an unchanged check state needs no reload, so no extra
            // network lookup is made on rebinding.
            return;
        }

        // Set data
        current = subscription;
        selected.setChecked(checked);
        // The text view shows the readable string once both the config and the string arrive, or
        // the error text on either error; an answer for a subscription no longer bound is dropped.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(RemoteConfig config) {
                subscription.obtainReadableString(config, new VolleyListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (current == subscription)
                            text.setText(response);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Ln.e(error.getCause(), "Unable to build alert %d description: ",
                                subscription.getSubscriptionId());
                        if (current == subscription)
                            text.setText(R.string.subscription_alert_update_error);
                    }
                });
            }

            @Override
            public void onConfigError(String message) {
                if (current == subscription)
                    text.setText(R.string.subscription_alert_update_error);
            }
        });

    }


}
