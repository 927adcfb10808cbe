/*
 * Shows a dialog with a text field where the user types tags to subscribe to on the current
 * channel. On confirmation the text is checked for emptiness, then the channel list is fetched to
 * learn the current channel, then the remote config is fetched, and only then is the subscription
 * asked of the shared subscriptions context. The two fetches are nested callbacks, so the
 * subscription is made only after both succeed, and a failure at either stage ends in the same
 * error handler.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.subscriptions.SubscriptionsContext;

import java.util.Collection;

public class TagSubscriptionDialog extends AbstractTeltetroDialog {
	public TagSubscriptionDialog() {}

	public static void showDialog(FragmentActivity activity) {
		// No arguments are passed: the dialog needs no state beyond what the user types.
		FragmentDialogHelper.show(activity, TagSubscriptionDialog.class, null);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.subscribtion_dialog_title)
				.cancelable(true);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.tag_subscribtion_dialog,
				(ViewGroup) getActivity().findViewById(R.id.tag_subscribtion_dialog_root));
		// Kept final because it is read later inside the positive-button callback.
		final AppCompatEditText tags = layout.findViewById(R.id.tag_subscribtion_tags);
		builder.positiveText(android.R.string.ok)
				.negativeText(android.R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull final MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						// Captured as a final string so the nested asynchronous callbacks can use
						// it. Only an empty string is rejected; spaces alone pass. The activity is
						// kept too: the dialog is gone when the callbacks come.
						final String value = tags.getText().toString();
						final FragmentActivity activity = getActivity();
						// An empty entry shows a message and returns before any fetch starts, so
						// nothing is subscribed.
						if (value.length() == 0) {
							TeltetroApplication.getInstance().showInfo(R.string.subscribtion_dialog_err_empy);
							return;
						}
						((TeltetroApplication)activity.getApplication()).getChannelManager().getChannels(getContext(), new IChannelsCallback() {
							@Override
							public void onChannels(Collection<Channel> channels, final Channel current) {
								TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
									@Override
									public void onConfig(@NonNull RemoteConfig config) {
										// Only the current channel's id is sent with the typed
										// tags, along with the focused view of the kept activity,
										// which may be null if nothing has focus.
										SubscriptionsContext.instance().subscribeOnTags(config, value,
												current.getChannelId(), activity.getCurrentFocus());
									}

									@Override
									public void onConfigError(@NonNull String error) {
										onSubscriptionError(error);
									}
								});
							}
							@Override
							public void onError(String error) {
								onSubscriptionError(error);
							}
						});
					}
				}).customView(layout, true);
		// set style
		FragmentDialogHelper.applyColors(this, builder).setColor(tags);
		return builder.show();
	}

	/**
	 * Shared by both failure paths: logs the error, closes the dialog and shows a toast built on
	 * the application context, which stays usable after the dialog and its activity are gone.
	 */
	private void onSubscriptionError(String error) {
		Ln.e("Unable to subscribe on tag: %s", error);
		dismiss();
		Toast.makeText(TeltetroApplication.getInstance(), "Unable to suscribe on tag !", Toast.LENGTH_LONG).show();

	}
}
