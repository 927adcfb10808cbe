/*
 * Dialog telling a freemium user how many free plays remain, with a centred neutral button that
 * opens the registration page. show() stores the count in the argument bundle under ARG.
 * onCreateDialog inflates freemium_remaining and, when the helper returns a palette, reads the
 * count back, shows it in bold in the primary colour, and colours the texts around it.
 */
package com.teltetro.android.freemium;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.ui.dialog.AbstractTeltetroDialog;
import com.teltetro.android.util.AndroidColors;

import java.util.Locale;

public class RemainingDialog extends AbstractTeltetroDialog {

	private TextView countDisplay;

	public static void show(FragmentActivity frag, int remaining) {
		Bundle args = new Bundle();
		// The int is boxed and stored as a Serializable Integer, and onCreateDialog reads it back
		// through FragmentDialogHelper.getIntArg.
		args.putSerializable("ARG", remaining);
		FragmentDialogHelper.show(frag, RemainingDialog.class, args);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// detail_root serves only for layout params; false keeps the view unattached, since the
		// dialog hosts it.
		View layout = inflater.inflate(R.layout.freemium_remaining, (ViewGroup) getActivity().findViewById(R.id.detail_root), false);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.cancelable(true)
				.neutralText(R.string.freemium_remaining_register)
				.buttonsGravity(GravityEnum.CENTER)
				.customView(layout, true)
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
						onRegister();
					}
				});

		TextView start = (TextView) layout.findViewById(R.id.remaining_start);
		TextView end = (TextView) layout.findViewById(R.id.remaining_end);
		countDisplay = (TextView) layout.findViewById(R.id.remaining_count);
		AndroidColors palette = FragmentDialogHelper.applyColors(this, builder);
		// Without a palette the count, colours and typeface keep whatever the layout sets.
		if (palette != null) {
			FragmentDialogHelper.applyColors(this, builder, palette.primary);

			int remaining = FragmentDialogHelper.getIntArg(this, Integer.MAX_VALUE);
			// Formatting uses the default locale, so the digits follow the user's language
			// settings.
			countDisplay.setText(String.format(Locale.getDefault(), "%d", remaining));
			countDisplay.setTextColor(palette.primary);
			countDisplay.setTypeface(null, Typeface.BOLD);
			palette.setColor(start);
			palette.setColor(end);
		}

		// builder.show() creates and displays the dialog before returning it to the fragment
		// framework.
		return builder.show();
	}

	private void onRegister() {
		// If the fragment is detached, getActivity() is null, and showRegisterUrl then returns
		// false and opens nothing.
		Freemium.showRegisterUrl(getActivity());
	}
}
