/*
 * Titled list of a program element's animators, with each row built as an AnimatorItem.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramAnimator;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.util.AndroidColors;

public class AnimatorList extends AbstractTitledItemList<ProgramAnimator> {
  public AnimatorList(Context context) {
    super(context, R.plurals.animators_title);
  }

  public AnimatorList(Context context, AttributeSet attrs) {
    super(context, attrs, R.plurals.animators_title);
  }

  @Override
  protected View buildItemViews(@NonNull Context context, @NonNull final AndroidColors colors, ProgramAnimator item) {
    return new AnimatorItem(context).setItem(colors, item);
  }

  /**
   * Passes -1 as the total, so the title's second format argument is -1; broadcast must not be
   * null.
   */
  public void updateContent(@NonNull final AndroidColors colors, ProgramElement broadcast) {
    updateContent(colors, broadcast.getAnimators(), -1);
  }
}
