/*
 * Comment list for a program element that fetches its comments through the DAO without
 * authentication.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.teltetro.android.bo.CommentList;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;

public class BroadcastCommentView extends AbstractCommentView<ProgramElement> {
  public BroadcastCommentView(Context context) {
    super(context);
  }

  public BroadcastCommentView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void getCommentList(@NonNull RemoteConfig config, int max, VolleyListener<CommentList> listener) {
    // Always starts at offset 0, so only the first max comments of the element are loaded.
    DaoFactory.instance().getDao().getBroadcastCommentNoAuth(config, commentable, 0, max, listener);
  }
}
