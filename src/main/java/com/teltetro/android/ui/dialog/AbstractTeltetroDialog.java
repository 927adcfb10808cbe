package com.teltetro.android.ui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Provides common behavior for all teltetro based dialogs
 */
public class AbstractTeltetroDialog extends DialogFragment {
}
