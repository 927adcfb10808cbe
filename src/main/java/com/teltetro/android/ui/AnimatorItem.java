/*
 * Row for a program animator that shows the animator's user picture, name and description. On tap,
 * it opens AnimatorDetailDialog when the view is hosted by a FragmentActivity.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.teltetro.android.bo.ProgramAnimator;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.ui.dialog.AnimatorDetailDialog;
import com.teltetro.android.util.AndroidColors;

/**
 * An animator
 */
public class AnimatorItem extends AbstractRichNamedItem<ProgramAnimator> implements View.OnClickListener {
  public AnimatorItem(Context context) {
    super(context);
  }

  public AnimatorItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onClick(View v) {
    // With no item, or a context that is not a FragmentActivity, the tap does nothing.
    if (null != item && v.getContext() instanceof FragmentActivity) {
      AnimatorDetailDialog.show(((FragmentActivity) v.getContext()), item);
    }
  }

  @Override
  public AnimatorItem setItem(@NonNull final AndroidColors colors, ProgramAnimator item) {
    super.setItem(colors, item);
    if (null == item) {
      return null;
    }

    // The animator's id is used as a user id to load the picture.
    ImageHelper.loadUserImage(image, item.getId());

    content.setText(item.getName());
    setFooterText(item.getDescription());

    return this;
  }
}
