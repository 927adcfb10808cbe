/*
 * A list row that shows one help text: it inflates the rv_empty_item layout and puts a string
 * resource into its description view. The one-argument inflate uses comment_help, and the
 * two-argument one takes any string resource.
 */
package com.teltetro.android.ui.comment;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetro.android.R;

class RvCommentHelpHolder extends AbstractCommentHolder {
  private RvCommentHelpHolder(@NonNull View itemView) {
    this(itemView, R.string.comment_help);
  }

  private RvCommentHelpHolder(@NonNull View itemView, @StringRes int help) {
    super(itemView);

    TextView txtDescription = (TextView) itemView.findViewById(R.id.description);
    // setText with an int resolves it as a string resource id, so help must be a valid one.
    txtDescription.setText(help);
  }

  public static RvCommentHelpHolder inflate(ViewGroup parent) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_empty_item, parent, false);
    return new RvCommentHelpHolder(view);
  }

  public static RvCommentHelpHolder inflate(ViewGroup parent, @StringRes int help) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_empty_item, parent, false);
    return new RvCommentHelpHolder(view, help);
  }
}
