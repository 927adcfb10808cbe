/*
 * Row for a program guest that shows the guest's picture, name and description. On tap, it opens
 * GuestDetailDialog when the view is hosted by a FragmentActivity.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.teltetro.android.bo.ProgramGuestInfo;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.ui.dialog.GuestDetailDialog;
import com.teltetro.android.util.AndroidColors;

public class GuestItem extends AbstractRichNamedItem<ProgramGuestInfo> implements View.OnClickListener {
  public GuestItem(Context context) {
    super(context);
  }

  public GuestItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onClick(View v) {
    if (null != item && v.getContext() instanceof FragmentActivity) {
      GuestDetailDialog.show(((FragmentActivity) v.getContext()), item);
    }
  }

  @Override
  public GuestItem setItem(@NonNull final AndroidColors colors, ProgramGuestInfo item) {
    super.setItem(colors, item);
    if (null == item) {
      return null;
    }

    // The picture is loaded by guest id, whereas animators use a user image.
    ImageHelper.loadGuestImage(image, item.getGuestId());

    // content and footer
    content.setText(item.getName());
    // TODO parse HTML ?
    setFooterText(item.getDescription());

    return this;
  }
}
