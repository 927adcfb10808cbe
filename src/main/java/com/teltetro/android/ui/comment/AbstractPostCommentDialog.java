/*
 * A dialog that collects a pseudo and a comment text for the commentable whose id arrives in the
 * arguments under "ARG". Pressing OK validates both fields, fetches the remote configuration and
 * checks access with it. Only then is the data handed to the subclass's post, and the returned
 * request is kept so onDestroy can cancel it. A successful reply stores the pseudo for next time,
 * dismisses the dialog, shows a toast and notifies the comment helper. A failed request dismisses
 * and shows a toast, while a config error or denied access shows an error dialog and leaves this
 * one open.
 */
package com.teltetro.android.ui.comment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.IAuthListener2;
import com.teltetro.android.auth.Util;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.dialog.AbstractTeltetroDialog;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.Misc;

public abstract class AbstractPostCommentDialog extends AbstractTeltetroDialog {
    protected long commentableId;
    TextInputLayout dataLayout;
    protected EditText content;
    TextInputLayout pseudoLayout;
    protected EditText pseudo;
    /**
     * The handler is created with the fragment, so it posts to the looper of the thread that built
     * the dialog. Error dialogs from the configuration and access callbacks are routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while a post is in flight; the listener clears it before dismissing.
     */
    Request<?> postRequest = null;

    /**
     * Only null and zero length count as empty, so a pseudo made of spaces passes validation.
     */
    protected static boolean isEmpty(final String str) {
        return str == null || str.length() == 0;
    }


    /**
     * Subclasses issue the request for commentableId and return it so it can be cancelled; the
     * listener receives the created Comment.
     */
    public abstract Request<?> post(final RemoteConfig c, final String authorName, final String cont, final VolleyListener<Comment> listener);

    String getTitle(){
        return getResources().getString(R.string.comment_dialog_title);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = this.getArguments();
        // A missing key reads as 0, and a missing arguments bundle throws here.
        commentableId = bundle.getLong("ARG");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(getTitle())
                .cancelable(true);
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.comment_data_dialog, null);
        builder.customView(view, true);
        final AndroidColors colors = FragmentDialogHelper.applyColors(this, builder);

        content = (EditText) view.findViewById(R.id.comment_dialog_data);
        dataLayout = (TextInputLayout)view.findViewById(R.id.comment_data_layout);
        if(colors!=null) colors.setColor(dataLayout);
        // Last comment pseudo is saved and restored below
        pseudo = (EditText) view.findViewById(R.id.comment_dialog_user);
        pseudoLayout = (TextInputLayout)view.findViewById(R.id.comment_user_layout);
        if(colors!=null) colors.setColor(pseudoLayout);

        // With auto-dismiss off, the buttons never close the dialog by themselves. A failed
        // validation keeps it open, and each callback dismisses explicitly.
        builder.autoDismiss(false);
        builder.positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(pseudo.getWindowToken(), 0);
                        dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Posting starts before the keyboard is hidden, and on this path the
                        // dialog closes only when the request answers.
                        postCommentOnUi(getActivity(), pseudo.getText().toString(), content.getText().toString());
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(pseudo.getWindowToken(), 0);
                    }
                });
        final MaterialDialog dialog = builder.show();
        pseudo.setEnabled(true);
        String pseudon = Util.getCommentUser(getContext());
        final AuthData authData = AuthData.load(getContext());
        // A signed-in, still valid user with a profile locks the field to that user's full name.
        if (authData.isAuthenticated() && !authData.isOutdated() && authData.user != null) {
            // note that the authenticated user overrides the saved pseudo
            pseudon = authData.user.getFullName();
            pseudo.setEnabled(false);

        }else {
            if (Misc.isEmpty(pseudon))
                pseudo.setText(pseudon);
            pseudo.setEnabled(true);
        }
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without a name, the keyboard opens on the pseudo field; otherwise the name is filled in
        // and the keyboard opens on the comment field.
        if (Misc.isEmpty(pseudon)) {
            pseudo.requestFocus();
            if (imm != null) {
                imm.toggleSoftInputFromWindow(pseudo.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }else{
            pseudo.setText(pseudon);
            content.requestFocus();
            if (imm != null) {
                imm.toggleSoftInputFromWindow(content.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
        // Keeps the soft keyboard shown when the dialog window gets focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Cancels a post still in flight, so its listener does not run against a destroyed dialog.
        if (postRequest != null) postRequest.cancel();
        super.onDestroy();
    }

    /**
     * Post the comment on the UI thread.
     *
     * @param context context use to toast error
     * @param pseudo content of the pseudo field
     * @param cont content of the data field
     */
    @UiThread
    protected void postCommentOnUi(final Context context, final String pseudo, final String cont) {
        // Fields are checked in order, pseudo first. Each check clears its stale error once it
        // passes, and the first failure stops here.
        if (isEmpty(pseudo)) {
            pseudoLayout.setError(getString(R.string.comment_error_no_pseudo));
            return;
        }
        pseudoLayout.setError(null);

        if (isEmpty(cont)) {
            dataLayout.setError(getString(R.string.comment_error_no_data));
            return;
        }
        dataLayout.setError(null);

        //Config provider
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(final RemoteConfig c) {
                // Access is checked against the freshly fetched configuration, and the same
                // configuration is then passed to post.
                AuthSchemeFactory.isAccessAllowed(context, c, new IAuthListener2() {
                    @Override
                    public void accessAllowed(AuthData auth) {
                        postRequest = post(c,pseudo,cont, new VolleyListener<Comment>() {
                            void close() {
                                postRequest = null;
                                dismiss();
                            }

                            @Override
                            public void onResponse(final Comment response) {
                                // Save pseudo for the next comment
                                Util.saveCommentUser(getContext(), AbstractPostCommentDialog.this.pseudo.getText().toString());
                                // Clearing postRequest before dismiss keeps onDestroy from
                                // cancelling a request that has already answered.
                                close();
                                Toast.makeText(getContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
                                // The posted Comment is passed on to the application's comment
                                // helper.
                                TeltetroApplication.getInstance().getCommentHelper().notifyCommentPosted(response);
                            }

                            @Override
                            public void onErrorResponse(VolleyError e) {
                                e.getLocalizedMessage();
                                Ln.e(e.getCause(), "Unable to post comment: %s - %s", e.getMessage(), e.getLocalizedMessage());
                                // On failure the dialog is dismissed as well, so the typed text is
                                // not kept.
                                close();
                                Toast.makeText(getActivity(), R.string.comment_error_unknown, Toast.LENGTH_SHORT).show();
                            }

                        });
                    }

                    @Override
                    public void accessDenied(String message) {
                        // Denied access leaves the dialog open and reports the error through the
                        // handler.
                        showErrorDialog();
                    }
                });
            }

            @Override
            public void onConfigError(String message) {
                Ln.e("Unable to post comment: %s", message);
                showErrorDialog();
            }
        });
    }

    /**
     * The error dialog is deferred to the handler's thread instead of being shown from inside the
     * callback.
     */
    private void showErrorDialog(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showError(getContext(), R.string.comment_error_title);
            }
        });
    }

}
