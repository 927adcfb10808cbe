/*
 * Shows a DialogFragment subclass once the remote config arrives, and carries the config's colors
 * to the dialog through its argument bundle. show builds AndroidColors from the config's
 * customization, puts them in the arguments under COLORS, and shows the dialog in a back-stacked
 * fade transaction. Inside the dialog, applyColors reads those colors back to tint a
 * MaterialDialog.Builder, and getIntArg reads an int the caller stored under ARG. The only shared
 * state is the static mStackLevel counter, which show increments each time a config arrives.
 */
package com.teltetro.android.dao.util;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.AndroidColors;

import java.util.concurrent.atomic.AtomicInteger;

public class FragmentDialogHelper {
        public static final String COLORS = "ANDROID_COLORS";
        public static final String ARG = "ARG";

        /**
         * Process-wide counter shared by every call to show; AtomicInteger keeps increments from
         * different callbacks from being lost.
         */
        protected final static AtomicInteger mStackLevel = new AtomicInteger();

        /**
         * Returns null when the dialog, the builder or the arguments are missing, and leaves the
         * builder untouched. Otherwise it returns whatever is stored under COLORS, which is null
         * if show did not create the dialog, and tints with the accent color only when colors
         * exist.
         */
        public static AndroidColors applyColors(DialogFragment dialog, MaterialDialog.Builder builder) {
            if (dialog == null)
                return  null;
            if (builder == null)
                return null;

            if (dialog.getArguments() == null)
                return null;
            AndroidColors colors = (AndroidColors) dialog.getArguments().getSerializable(COLORS);
            if (colors != null) {
                colors.setColor(builder, colors.accent);
            }
            return colors;
        }

        /**
         * Works like the two-argument version, but tints with the given color instead of the
         * stored accent.
         */
        public static AndroidColors applyColors(DialogFragment dialog, MaterialDialog.Builder builder, int color) {
            if (dialog == null)
                return  null;
            if (builder == null)
                return null;

            if (dialog.getArguments() == null)
                return null;
            AndroidColors colors = (AndroidColors) dialog.getArguments().getSerializable(COLORS);
            if (colors != null) {
                colors.setColor(builder, color);
            }
            return colors;
        }

        /**
         * Returns defaultValue when the dialog has no arguments or none are stored under ARG, so a
         * caller puts an int under ARG in the bundle handed to show.
         */
        public static int getIntArg(DialogFragment dialog, int defaultValue) {
            if (dialog == null)
                return defaultValue;
            if (dialog.getArguments() == null)
                return defaultValue;
            return dialog.getArguments().getInt(ARG, defaultValue);
        }

    @NonNull
    public static <V extends DialogFragment> void show(final FragmentActivity activity, final Class<V> clazz, final Bundle args) {
        if (activity == null) {
            Ln.w("Unable to popup dialog %s : no activity! ", clazz);
            return;
        }
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                final AndroidColors colors = new AndroidColors(activity, config.getCustomization());

                mStackLevel.addAndGet(1);

                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();


                ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);

                // The tag is the dialog's simple class name, so showing the same class twice
                // removes the first instance in the same transaction that adds the second.
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(clazz.getSimpleName());
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment newFragment;
                try {
                    newFragment = clazz.newInstance();
                    // The removed instance, or null when none was found, becomes the target
                    // fragment.
                    newFragment.setTargetFragment(prev, 123);
                    // The caller's own Bundle receives the COLORS entry and becomes the dialog's
                    // arguments.
                    if (args != null) {
                        args.putSerializable(COLORS, colors);
                        newFragment.setArguments(args);
                    }
                    else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(COLORS, colors);
                        newFragment.setArguments(bundle);
                    }
                    newFragment.show(ft, clazz.getSimpleName());
                } catch (Exception e) {
                    Ln.w(e, "NO DIALOG: ");
                }
            }

            @Override
            public void onConfigError(@NonNull String ex) {
                Ln.e("Unable to show dialog %s: %s", clazz.getSimpleName(), ex);
            }
        });
    }
}
