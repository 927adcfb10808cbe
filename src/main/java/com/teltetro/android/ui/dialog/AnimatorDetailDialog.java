/*
 * Detail dialog for a program animator. show() stores the animator under "ARG", the key the base
 * dialog reads back, and retrieveImage loads the user image keyed by the animator's id into the
 * circular image view.
 */
package com.teltetro.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.teltetro.android.R;
import com.teltetro.android.bo.ProgramAnimator;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.ui.NetworkCircleImageView;

public class AnimatorDetailDialog extends AbstractDescribableDialog<ProgramAnimator, NetworkCircleImageView> {
  public AnimatorDetailDialog() {
    super(R.layout.animator_detail_dialog);
  }

  public static void show(FragmentActivity activity, ProgramAnimator animator) {
    Bundle args = new Bundle();
    args.putSerializable("ARG", animator);
    FragmentDialogHelper.show(activity, AnimatorDetailDialog.class, args);
  }

  @Override
  void retrieveImage() {
    ImageHelper.loadUserImage(image, describable.getId());
  }
}
