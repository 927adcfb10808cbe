/*
 * Shows a two-field dialog that changes the signed-in user's password and sends it to the server.
 * Text watchers on both fields run checkPasswords on every edit. That method sets or clears field
 * errors and enables the positive button through setOkEnabled. The positive button validates
 * again, waits for the remote config, and then passes the password to the DAO. Success shows a
 * message and dismisses the dialog; config or network failures go to onUpdateError. Because
 * autoDismiss is off, the dialog closes only through an explicit dismiss.
 */
package com.teltetro.android.auth;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.R;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.Misc;

public class PasswordDialog extends DialogFragment {
    protected EditText password;
    protected EditText confirm;

    protected TextInputLayout passwordLayout;
    protected TextInputLayout confirmLayout;

    private MaterialDialog dialog;

    public static void show(final FragmentActivity activity) {
        FragmentDialogHelper.show(activity, PasswordDialog.class, null);
    }

    /**
     * Returns the field's text, or null when the field has not been bound yet or is empty. An
     * empty field also gets the "no password" error on its layout. A non-empty field's old error
     * is not cleared here.
     */
    private String checkPasswordField(EditText input, TextInputLayout til) {
        if (input == null) {
            return null;
        }

        final String pwd = input.getText().toString();

        if (Misc.isEmpty(pwd)) {
            til.setError(getResources().getString(R.string.error_no_password));
            return null;
        }

        return pwd;
    }

    /**
     * Both fields are checked before the null test, so each empty one shows its own error. The
     * method returns the value it applied to the OK button. For example, "abc" against "abd" puts
     * the confirmation error on both layouts and returns false.
     */
    public boolean checkPasswords() {
        final String p1 = checkPasswordField(password, passwordLayout);
        final String p2 = checkPasswordField(confirm, confirmLayout);

        if (p1 == null || p2 == null) {
            return setOkEnabled(false);
        }
        // An exact, case-sensitive comparison: "Abc" and "abc" do not match.
        if (!p1.equals(p2)) {
            confirmLayout.setError(getResources().getString(R.string.error_password_confirmation));
            passwordLayout.setError(getResources().getString(R.string.error_password_confirmation));

            return setOkEnabled(false);
        }

        // Errors are cleared only here, so an error from an earlier check stays until both fields
        // hold the same non-empty text.
        confirmLayout.setError(null);
        passwordLayout.setError(null);

        return setOkEnabled(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The positive callback goes through updatePassword, which validates again before sending.
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.change_password_title)
                .cancelable(true)
                .positiveText(R.string.update)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                        updatePassword();
                    }
                })
                .negativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
                        dismiss();
                    }
                });

        final LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The fields are bound here, so validation before this point sees null fields and simply
        // returns false.
        final View view = inflater.inflate(R.layout.password_dialog, null);

        password = (EditText) view.findViewById(R.id.password_dialog_password);
        // Each keystroke in either field re-runs the full check across both fields.
        password.addTextChangedListener(new Watcher());
        passwordLayout = (TextInputLayout)view.findViewById(R.id.password_layout);

        confirm = (EditText) view.findViewById(R.id.password_dialog_confirm);
        confirm.addTextChangedListener(new Watcher());
        confirmLayout = (TextInputLayout)view.findViewById(R.id.confirm_layout);

        builder.customView(view, true);
        // With autoDismiss off, a failed update leaves the dialog open with its input in place.
        // This is why the negative button and a successful update call dismiss themselves.
        builder.autoDismiss(false);

        FragmentDialogHelper.applyColors(this, builder);

        // Kept in a field so that setOkEnabled can reach the positive button.
        dialog = builder.show();

        return dialog;
    }

    void onUpdateError() {
        // The fragment has no view of its own (the dialog is built in onCreateDialog)
        final FragmentActivity activity = getActivity();
        // The update callbacks can arrive after the fragment has left its activity; in that case
        // the error is dropped.
        if (activity == null) {
            return;
        }
        // The error is posted to the UI thread because this is called from config and network
        // callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showError(getContext(), R.string.error_changing_password);
            }
        });
    }

    /**
     * Returns its argument so that callers can write "return setOkEnabled(x)". Before the dialog
     * exists, only the value is returned.
     */
    boolean setOkEnabled(final boolean enabled) {
        if (dialog != null) {
            final View ok = dialog.getActionButton(DialogAction.POSITIVE);

            if (ok != null) {
                ok.setEnabled(enabled);
            }
        }

        return enabled;
    }

    @UiThread
    protected void updatePassword() {
        // The button state may lag behind the text, so validation runs again before anything is
        // sent.
        if (!checkPasswords()) {
            Toast.makeText(getActivity(), R.string.error_no_confirmation, Toast.LENGTH_SHORT).show();
            return;
        }

        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(final RemoteConfig config) {
                final VolleyListener<String> listener = new VolleyListener<String>() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Ln.e(error, "Error updating password: %s", error.getLocalizedMessage());

                        onUpdateError();
                    }

                    @Override
                    public void onResponse(final String response) {
                        Ln.i("Password update response: %s", response);

                        TeltetroApplication.getInstance().showInfo(R.string.password_dialog_update_ok);

                        dismiss();
                    }
                };

                // The password is read when the config arrives, not when the button was pressed.
                DaoFactory.instance().getDao().updatePassword(config, password.getText().toString(), listener);
            }

            @Override
            public void onConfigError(final String error) {
                Ln.e("Error updating password: %s", error);

                onUpdateError();
            }
        });
    }

    /**
     * Only afterTextChanged acts, so validation sees the field's final text after each edit.
     */
    class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // nop.
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // nop.
        }

        @Override
        public void afterTextChanged(final Editable s) {
            checkPasswords();
        }
    }
}
