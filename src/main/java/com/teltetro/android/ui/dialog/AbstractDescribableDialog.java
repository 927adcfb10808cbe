/*
 * Base dialog that shows a serialized describable. onCreate reads it from the "ARG" argument.
 * onCreateDialog builds a closable MaterialDialog titled with its name around a layout chosen by
 * the subclass, fills the detail_description text, and hands the detail_image view to the subclass
 * through retrieveImage. Colors from FragmentDialogHelper are applied to both views when it
 * returns any.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltetro.android.R;
import com.teltetro.android.bo.IDescribable;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.util.AndroidColors;

public abstract class AbstractDescribableDialog<T extends IDescribable, V extends ImageView> extends AbstractTeltetroDialog {
  protected T describable;
  @LayoutRes
  private final int layoutId;
  protected TextView description;
  protected V image;

  AbstractDescribableDialog(@LayoutRes int layoutId) {
    super();
    this.layoutId = layoutId;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set the object to show
    describable = (T) getArguments().getSerializable("ARG");
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
        .title(describable.getName())
        .cancelable(true)
        .positiveText(R.string.alert_chooser_close)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            dialog.dismiss();
          }
        });

    // Get layout from id
    View dialogContent = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, (ViewGroup) getActivity().findViewById(R.id.detail_root), false);
    description = (TextView) dialogContent.findViewById(R.id.detail_description);
    description.setText(describable.getDescription());
    image = (V) dialogContent.findViewById(R.id.detail_image);
    // Called after describable and image are both set, so subclasses can use both.
    retrieveImage();

    builder.customView(dialogContent, true);

    AndroidColors androidColors = FragmentDialogHelper.applyColors(this, builder);
    if (androidColors != null) {
      androidColors.setColor(description);
      androidColors.setColor(image);
    }

    return builder.show();
  }

  abstract void retrieveImage();
}
