/*
 * Dialog inviting the user to sign up for the freemium plan, built with MaterialDialog around the
 * freemium_proposal layout. show() hands an empty argument bundle to the shared dialog helper.
 * onCreateDialog inflates the layout, applies the helper's palette to the title and the subscribe
 * button, underlines the "what is it" label, and wires both clicks to private handlers.
 */
package com.teltetro.android.freemium;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.ui.dialog.AbstractTeltetroDialog;
import com.teltetro.android.util.AndroidColors;

public class RegisterProposalDialog extends AbstractTeltetroDialog {
	public static void show(FragmentActivity frag) {
		Bundle args = new Bundle();
		FragmentDialogHelper.show(frag, RegisterProposalDialog.class, args);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.freemium_proposal_title)
				.cancelable(true);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// It is inflated with no parent because the dialog supplies its own container through
		// customView.
		View layout = inflater.inflate(R.layout.freemium_proposal, null);

		// true asks MaterialDialog to wrap the custom view in a scroll view, so a tall layout
		// still fits.
		builder.customView(layout, true);
		AndroidColors palette = FragmentDialogHelper.applyColors(this, builder);
		builder.titleColor(palette.primary);

		AppCompatButton subscribeButton = (AppCompatButton) layout.findViewById(R.id.proposal_free_subscription);
		subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubscribe();
			}
		});
		subscribeButton.setBackgroundColor(palette.primary);

		TextView whatisit = (TextView) layout.findViewById(R.id.proposal_whatisit);
		SpannableString content = new SpannableString(getResources().getString(R.string.freemium_proposal_what));
		// The span covers the whole string, so the entire label appears underlined like a link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		whatisit.setText(content);
		whatisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWhatIsIt();
			}
		});

		// builder.show() both builds and displays the dialog. The title view may be absent, so it
		// is checked before being centred.
		MaterialDialog dialog = builder.show();
		if (dialog.getTitleView() != null) {
			dialog.getTitleView().setGravity(Gravity.CENTER);
		}
		return dialog;
	}

	private void onSubscribe() {
		Toast.makeText(getContext(), "TODO onSubscribe", Toast.LENGTH_SHORT).show();
	}

	private void onWhatIsIt() {
		Toast.makeText(getContext(), "TODO onWhatIsIt", Toast.LENGTH_SHORT).show();
	}
}
