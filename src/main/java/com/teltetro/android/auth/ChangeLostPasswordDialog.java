/*
 * Dialog that lets a user set a new password for a lost-password flow, identified by a tag passed
 * in its arguments. Every edit in either field reruns checkPasswords, which flags empty or
 * mismatched fields and turns the OK button on or off. OK, or the keyboard action on either field,
 * calls requestPasswordChange, which checks again, fetches the remote config and asks the DAO to
 * change the password. A true reply opens the login screen and closes the dialog; anything else
 * logs and shows a toast.
 */
package com.teltetro.android.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.Misc;

public class ChangeLostPasswordDialog extends DialogFragment {

	private static final String TAG_EXTRA = "tag";
	private static final String LOGIN_EXTRA = "login";

	/**
	 * Show the change password dialog.
	 *
	 * @param activity where this dialog will be shown.
	 */
	public static void show(@NonNull final FragmentActivity activity, final String login, @NonNull final String tag) {
		// The login is stored only when given, so onCreateDialog reads null for it otherwise.
		Bundle args = new Bundle();
		args.putString(TAG_EXTRA, tag);
		if (login != null) {
			args.putString(LOGIN_EXTRA, login);
		}
		FragmentDialogHelper.show(activity, ChangeLostPasswordDialog.class, args);
	}

	/**
	 * KeyAuthActivity uses this too. A null transformation shows plain text and a
	 * PasswordTransformationMethod masks it. The selection is saved first and restored afterwards,
	 * so the cursor stays where the user left it.
	 */
	public static void updateVisibility(EditText target, boolean visible) {
		int prevStart = target.getSelectionStart();
		int prevEnd = target.getSelectionEnd();
		if (visible) {
			target.setTransformationMethod(null);
		} else {
			target.setTransformationMethod(new PasswordTransformationMethod());
		}
		target.setSelection(prevStart, prevEnd);
	}

	protected EditText password;
	TextInputLayout passwordLayout;
	protected EditText confirmation;
	TextInputLayout confirmLayout;
	protected CheckBox showPassword;

	private MaterialDialog dialog;
	/**
	 * Attached to both fields, so typing in either one revalidates the pair on each change.
	 */
	private final TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			checkPasswords();
		}
	};
	private String tag = null;
	private String login;

	/**
	 * Both getValue calls run before any check, so each empty field gets its own error at once.
	 * Returns the enabled state it set, which requestPasswordChange uses as its gate. Example:
	 * "abc" and "abd" put the mismatch message on both layouts and disable OK.
	 */
	private boolean checkPasswords() {
		String p = getValue(password, passwordLayout, R.string.error_no_password);
		String c = getValue(confirmation, confirmLayout, R.string.error_no_confirmation);
		if (p == null || c == null) {
			return setOkEnabled(false);
		}
		if (!p.equals(c)) {
			String message = getString(R.string.error_password_confirmation);
			passwordLayout.setError(message);
			confirmLayout.setError(message);
			return setOkEnabled(false);
		}
		passwordLayout.setError(null);
		confirmLayout.setError(null);
		return setOkEnabled(true);
	}

	/**
	 * Returns the field's text, or null when it is empty or a view is missing. With no layout it
	 * returns null without showing any error, while a missing field still marks the layout.
	 */
	private String getValue(EditText f, TextInputLayout l, @StringRes int resId) {
		if (l == null) {
			return null;
		}
		if (f == null) {
			l.setError(getString(resId));
			return null;
		}
		String r = f.getText().toString();
		if (Misc.isEmpty(r)) {
			l.setError(getString(resId));
			return null;
		}
		l.setError(null);
		return r;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// autoDismiss(false) keeps the dialog open when OK is pressed, so it closes only through
		// the cancel button, the cancelable back action or a successful change.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(R.string.change_password_title)
				.autoDismiss(false)
				.cancelable(true)
				.positiveText(android.R.string.ok)
				.negativeText(android.R.string.cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog aDialog, @NonNull DialogAction which) {
						aDialog.dismiss();
					}
				})
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						requestPasswordChange();
					}
				});

		// Arguments are read here, so tag and login stay null if the dialog was created without
		// them.
		if (getArguments() != null) {
			tag = getArguments().getString(TAG_EXTRA);
			login = getArguments().getString(LOGIN_EXTRA);
		}
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.change_password_dialog, null);

		password = (EditText) content.findViewById(R.id.change_password_password);
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, not only Done, hides the keyboard and submits.
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
				requestPasswordChange();
				return true;
			}
		});
		password.addTextChangedListener(watcher);
		passwordLayout = (TextInputLayout) content.findViewById(R.id.password_layout);
		confirmation = (EditText) content.findViewById(R.id.change_password_confirm);
		confirmation.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(confirmation.getWindowToken(), 0);
				requestPasswordChange();
				return true;
			}
		});
		confirmation.addTextChangedListener(watcher);
		confirmLayout = (TextInputLayout) content.findViewById(R.id.confirm_layout);
		showPassword = (CheckBox) content.findViewById(R.id.change_password_show_password);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateVisibility(password, isChecked);
				updateVisibility(confirmation, isChecked);
			}
		});

		builder.customView(content, true);
		builder.autoDismiss(false);
		FragmentDialogHelper.applyColors(this, builder);
		// Kept so setOkEnabled can reach the positive button; until it is set, that method changes
		// nothing.
		dialog = builder.show();
		return dialog;
	}

	/**
	 * Called from config and network callbacks, so the toast goes through the activity's UI thread
	 * while the fragment is attached; when detached, it runs on the calling thread.
	 */
	private void onUpdateError(String message) {
		Ln.w("Unable to change password: %s", message);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				Toast.makeText(TeltetroApplication.getInstance(), R.string.error_changing_password, Toast.LENGTH_SHORT).show();
			}
		};
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(r);
		}
		else {
			r.run();
		}
	}

	/**
	 * Only a true Boolean counts as success; null or false takes the error path.
	 */
	private void onUpdateSuccess(Boolean success) {
		if (success != null && success) {
			Ln.v("Popup dialog :");
			LoginActivity.show(null);
			dismiss();
		}
		else {
			onUpdateError("Null value");
		}
	}

	/**
	 * The password is read before the asynchronous config fetch, so later edits do not change what
	 * is sent.
	 */
	protected void requestPasswordChange() {
		if (!checkPasswords()) {
			return;
		}
		final String p = password.getText().toString();
		Ln.v("Changing password tag=%s", tag);

		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {

			@Override
			public void onConfig(RemoteConfig config) {
				DaoFactory.instance().getDao().changePassword(config, tag, p, new VolleyListener<Boolean>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onUpdateError(error.getLocalizedMessage());
					}

					@Override
					public void onResponse(Boolean response) {
						onUpdateSuccess(response);
					}
				});
			}

			@Override
			public void onConfigError(String error) {
				onUpdateError(error);
			}
		});
	}

	/**
	 * Returns its argument so checkPasswords can end with it; does nothing while the dialog or its
	 * button is missing.
	 */
	boolean setOkEnabled(boolean enabled) {
		if (dialog != null) {
			View btn = dialog.getActionButton(DialogAction.POSITIVE);
			if (btn != null) {
				btn.setEnabled(enabled);
			}
		}
		return enabled;
	}
}
