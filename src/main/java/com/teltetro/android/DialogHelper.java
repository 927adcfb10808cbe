/*
 * Shows error dialogs from any thread by posting their creation to a shared Handler. init must be
 * called with that Handler before any showError, because showError posts to it without a check.
 * The string and resource overloads fill in the default error title and forward to the
 * three-argument form.
 */
package com.teltetro.android;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.StringRes;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.dao.util.Ln;

public final class DialogHelper {

    protected static final Object sync = new Object();
    private static Handler handler;

    private DialogHelper() {
    }

    private static String buildText(final String text, final Object... arguments) {
        if (arguments == null) {
            return text;
        } else {
            return String.format(text, arguments);
        }
    }

    // Display methods are posted through this handler

    public static void init(final Handler h) {
        handler = h;
    }

    public static void showError(final Context context, final @StringRes int error) {
        showError(context, context.getResources().getString(R.string.error_default_title), context.getResources().getString(error));
    }

    public static void showError(final Context context, final String error) {
        showError(context, context.getString(R.string.error_default_title), error);
    }

    /**
     * The dialog is built inside the posted runnable, on the handler's thread. A failure there,
     * for example a context that can no longer show windows, is logged instead of thrown.
     */
    public static void showError(final Context context, final String errorTitle, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                    builder.content(error)
                            .cancelable(true)
                    .neutralText("Ok").title(errorTitle);
                    builder.show();
                } catch (final Exception e) {
                    Ln.e(e, "Error displaying error '%s' :", error);
                }
            }
        });
    }
}
