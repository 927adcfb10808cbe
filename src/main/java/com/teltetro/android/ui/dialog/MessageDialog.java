/*
 * Displays a caller-given title and text in a cancelable dialog with one OK button that dismisses
 * the fragment. showDialog stores both strings under "TITLE" and "CONTENT", and onCreateDialog
 * reads them back by the same keys.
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
import com.teltetro.android.dao.util.Ln;

public class MessageDialog
		extends AbstractTeltetroDialog
{
	public static void showDialog(final FragmentActivity activity, final String title, final String content)
	{
		// A null title or content is only logged, so showDialog never opens the dialog without
		// both texts.
		if(content == null || title == null)
		{
			Ln.e("Unable to display message title=%s, message=%s", title, content);
			return ;
		}
		Bundle args = new Bundle() ;
		args.putString("CONTENT", content);
		args.putString("TITLE", title);
		FragmentDialogHelper.show(activity, MessageDialog.class, args);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final String content = getArguments().getString("CONTENT");
		final String title = getArguments().getString("TITLE");
		// The later title(title) call replaces the app-name title, so the caller's title is what
		// shows.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.app_name)
				.cancelable(true)
				.content(content)
				.title(title)
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which)
					{
						// Dismisses through the fragment, which also removes it from the fragment
						// manager.
						dismiss();
					}
				});
		FragmentDialogHelper.applyColors(this, builder);
		return builder.show();
	}
}
