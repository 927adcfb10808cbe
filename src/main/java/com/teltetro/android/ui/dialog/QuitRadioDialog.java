/*
 * Confirmation dialog shown before leaving the radio, built with MaterialDialogs. showDialog hands
 * the class to FragmentDialogHelper. onCreateDialog then builds the dialog, wires OK to the
 * application's finish and Cancel to dismiss, and applies colors.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.player.TeltetroApplication;

/**
 * Asks whether to quit the radio: OK stops playback and finishes the activity, Cancel closes it.
 */
public class QuitRadioDialog
		extends AbstractTeltetroDialog
{
	public static void showDialog(final FragmentActivity activity)
	{
		// No arguments are passed, since the dialog shows fixed texts.
		FragmentDialogHelper.show(activity, QuitRadioDialog.class, null);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.quit_radio_title)
				.cancelable(true)
				.content(R.string.quit_radio_content)
				.positiveText(android.R.string.ok)
				.negativeText(android.R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which)
					{
						// getActivity() is read when OK is tapped, so it returns the activity the
						// fragment is attached to at that moment.
						TeltetroApplication.getInstance().finish(getActivity());
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which)
					{
						dismiss();
					}
				});
		// Colors are set on the builder, so they must be applied before show() builds the dialog.
		FragmentDialogHelper.applyColors(this, builder);
		return builder.show();
	}
}
