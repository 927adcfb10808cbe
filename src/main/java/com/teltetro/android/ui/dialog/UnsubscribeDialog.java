/*
 * Asks the user to confirm removing a given set of subscriptions and, on confirmation,
 * unsubscribes from all of them in one request. The subscriptions travel as a serialized list in
 * the fragment arguments, are read back when the dialog is built and are kept in a field for the
 * confirm callback. The remote config is fetched after confirmation and the unsubscribe request is
 * made with it; a config failure only logs and shows a toast.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.subscriptions.AbstractSubscription;
import com.teltetro.android.subscriptions.SubscriptionsContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Dialog to request user unsubscription from subscriptions.
 */
public class UnsubscribeDialog extends AbstractTeltetroDialog {

	/**
	 * Filled from the arguments in onCreateDialog, so it is read again whenever the dialog is
	 * recreated.
	 */
	protected ArrayList<AbstractSubscription> subscribtions;

	public UnsubscribeDialog() {
	}

	/**
     * Utility to show this dialog by passing the subscriptions.
	 */
    public static void show(@NonNull FragmentActivity activity, Collection<AbstractSubscription> subscriptions) {
        Bundle args = new Bundle();
		// Copied into an ArrayList because the bundle stores a Serializable and the list is read
		// back as that type; the key must match the one read in onCreateDialog.
		args.putSerializable("ARG", new ArrayList<AbstractSubscription>(subscriptions));
		FragmentDialogHelper.show(activity, UnsubscribeDialog.class, args);
    }

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Unchecked cast: the bundle holds what show stored under this key.
		subscribtions = (ArrayList<AbstractSubscription>) getArguments().getSerializable("ARG");

		// The count is passed twice to the plurals lookup: once to pick the plural form, once as
		// the format argument; for 3 subscriptions both are 3.
		return new MaterialDialog.Builder(getActivity())
				.icon(ContextCompat.getDrawable(getContext(), R.mipmap.ic_launcher))
				.title(R.string.alert_remove_title)
				.cancelable(true)
				.content(getResources().getQuantityString(R.plurals.delete_subscribtion_confirm,
						subscribtions.size(), subscribtions.size()))
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull final MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // The config is fetched only on confirmation, not when the dialog is
                        // built. The activity is kept now: the dialog is gone when the config comes.
                        final FragmentActivity activity = getActivity();
                        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
                            @Override
                            public void onConfig(@NonNull RemoteConfig config) {
                                // The whole list goes in one call, with the focused view of the
                                // kept activity.
                                SubscriptionsContext.instance().unsubscribe(config, subscribtions,
                                        activity.getCurrentFocus());
                            }

                            @Override
                            public void onConfigError(@NonNull String error) {
                                Ln.e("Unable to unsubscribe: %s", error);
                                Toast.makeText(activity,
                                        R.string.subscription_alert_error_subscribe,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
					}
				})
				.negativeText(android.R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						// Cancel only closes the dialog; no config is fetched.
						materialDialog.dismiss();
					}
				}).show();
	}
}
