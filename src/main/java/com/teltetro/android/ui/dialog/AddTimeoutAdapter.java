/*
 * Dismisses the dialog given to setDialog when onTimeout is called; setDialog must come first.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;

public class AddTimeoutAdapter {
  private Dialog dialog;

  public void onTimeout() {
    dialog.dismiss();
  }

  public void setDialog(Dialog dialog) {
    this.dialog = dialog;
  }
}
