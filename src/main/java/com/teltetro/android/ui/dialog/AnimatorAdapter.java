/*
 * Adapter that lists program animators by name, one TextView per row, with each animator's id as
 * the item id.
 */
package com.teltetro.android.ui.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetro.android.bo.ProgramAnimator;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

class AnimatorAdapter extends BaseAdapter {
  private final List<ProgramAnimator> animators = new LinkedList<>();


  /**
   * Copies the given elements, so later changes to the passed collection do not reach this list.
   */
  AnimatorAdapter(Collection<ProgramAnimator> backers) {
    this.animators.addAll(backers);
  }

  @Override
  public int getCount() {
    return animators.size();
  }

  @Override
  public ProgramAnimator getItem(int position) {
    return animators.get(position);
  }

  @Override
  public long getItemId(int position) {
    return getItem(position).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused as is; only freshly created TextViews get the 5-pixel padding.
    TextView textView = (TextView) convertView;
    if (textView == null) {
      textView = new TextView(parent.getContext());
      textView.setPadding(5, 5, 5, 5);
    }

    textView.setText(getItem(position).getName());

    return textView;
  }
}
