/*
 * Shows a cancelable dialog built from the err_limit_title string, used as both title and content,
 * with a transparent icon and one OK button that only dismisses it; it takes no arguments and
 * holds no state.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.dao.util.FragmentDialogHelper;

public class LimitReachedDialog
		extends AbstractTeltetroDialog
{
	public static void showDialog(final FragmentActivity activity)
	{
		// Opened with null arguments, since onCreateDialog reads none.
		FragmentDialogHelper.show(activity, LimitReachedDialog.class, null);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.err_limit_title)
				.icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_transparent))
				.cancelable(true)
				.content(R.string.err_limit_title)
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which)
					{
						dialog.dismiss();
					}
				});
		FragmentDialogHelper.applyColors(this, builder);
		return builder.show();
	}
}
