/*
 * Titled list of a program element's guests, with each row built as a GuestItem.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.bo.ProgramGuestInfo;
import com.teltetro.android.util.AndroidColors;

public class GuestList extends AbstractTitledItemList<ProgramGuestInfo> {
  public GuestList(Context context) {
    super(context, R.plurals.guests_title);
  }

  public GuestList(Context context, AttributeSet attrs) {
    super(context, attrs, R.plurals.guests_title);
  }

  @Override
  protected View buildItemViews(@NonNull Context context, @NonNull final AndroidColors colors, ProgramGuestInfo item) {
    return new GuestItem(context).setItem(colors, item);
  }

  /**
   * A null element leaves the current rows and visibility untouched; otherwise all rows are
   * replaced, with -1 passed as the total.
   */
  public void update(@NonNull final AndroidColors colors, ProgramElement broadcast) {
    if (null == broadcast) {
      return;
    }
    super.updateContent(colors, broadcast.getGuests(), -1);
  }
}
