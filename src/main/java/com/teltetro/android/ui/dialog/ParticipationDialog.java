package com.teltetro.android.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.R;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.Ln;

/**
 * Dialog that dials to participate to remote webinars or conferences.
 */
public class ParticipationDialog extends AbstractTeltetroDialog {

	/**
	 * Request code for asking permission to call the provider.
	 */
	public static final int CALL_PHONE_REQUEST_CODE = 7711;

	/**
	 * Argument keys shared by show and onCreate; both must use the same constant.
	 */
	protected static final String TEL = "TEL";
	protected static final String CONF = "CONF";

	/**
	 * Static so that the static participate can read them after the dialog is gone, for instance
	 * once the permission answer arrives. Each onCreate overwrites both, so the most recently
	 * created dialog wins.
	 */
	public static String conf;
	public static String tel;

	public ParticipationDialog() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are only set by show; creating this dialog any other way leaves getArguments()
		// null and this line throws.
		conf = getArguments().getString(CONF);
		tel = getArguments().getString(TEL);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.participate_dialog_title)
				.icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_transparent))
				.content(R.string.participate_content)
				.cancelable(true)
				.positiveText(android.R.string.ok)
				.negativeText(android.R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						materialDialog.dismiss();
						checkPhonePermission();
					}
				});
		FragmentDialogHelper.applyColors(this, builder);
		return builder.show();
	}

	/**
	 * Checks if the CALL_PHONE permission is already granted.
	 * If not, we request it, otherwise we call participate.
	 */
	@UiThread
	private void checkPhonePermission() {
		Ln.v("PERMISSIONS: Checking if %s is granted.", Manifest.permission.CALL_PHONE);
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			Ln.v("PERMISSIONS: requesting permission %s ...", Manifest.permission.CALL_PHONE);
			// When the permission is missing, no call is placed here. The answer goes to the
			// activity's onRequestPermissionsResult under CALL_PHONE_REQUEST_CODE.
			ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CALL_PHONE }, CALL_PHONE_REQUEST_CODE);
		} else {
			participate(getActivity());
		}
	}

	/**
	 * Launch remote call to participate to webinar or conference.
	 * 
	 * @throws SecurityException when CALL_PHONE permission is not granted
	 */
	public static void participate(Activity activity) throws SecurityException {
		// Just to ensure it's not Null
		if (tel == null || conf == null) {
			DialogHelper.showError(activity, R.string.not_allowed);
			return;
		}
		// The semicolon separates the number from the conference code, for example tel "0123" and
		// conf "4567" give "tel:0123;4567".
		String uriString = "tel:" + tel + ";" + conf;
		Uri uri = Uri.parse(uriString);
		Ln.i("Launching intent to participate with uri '%s'->%s", uriString, uri);
		Intent i = new Intent(Intent.ACTION_CALL);
		i.setData(uri);
		// ACTION_CALL dials at once without a confirmation screen and needs CALL_PHONE, hence the
		// declared SecurityException.
		activity.startActivity(i);
	}

	/**
	 * Show dialog with tel and conf.
	 * 
	 * @param tel conference tel
	 * @param conf conference code
	 */
	public static void show(FragmentActivity activity, String tel, String conf) {
		Bundle args = new Bundle();
		args.putString(TEL, tel);
		args.putString(CONF, conf);
		FragmentDialogHelper.show(activity, ParticipationDialog.class, args);
	}
}
