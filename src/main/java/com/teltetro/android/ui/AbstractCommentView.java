/*
 * Base view for a titled list of comments about one item of type T. A caller invokes updateOnUi,
 * which checks the remote config's comment state and then asks AuthSchemeFactory whether access is
 * allowed. Only then does it call the subclass's getCommentList with maxComments. The response is
 * rendered through updateContent inherited from AbstractTitledItemList, with each row built as a
 * CommentItem. The view hides itself when comments are disabled, access is denied or the request
 * fails, and it keeps the commentable and the last received list in fields.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.VolleyError;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.IAuthListener2;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.bo.CommentList;
import com.teltetro.android.bo.CommentsState;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.util.AndroidColors;

import java.util.ArrayList;

/**
 * View showing a list of comment
 */
public abstract class AbstractCommentView<T> extends AbstractTitledItemList<Comment> {
  /**
   * Set by updateOnUi before any request is made, so getCommentList implementations can read it.
   */
  protected T commentable;
  protected CommentList lastCommentList;
  /**
   * Passed to getCommentList as the max argument; defaults to 10.
   */
  protected int maxComments = 10;

  public AbstractCommentView(Context context) {
    super(context, R.plurals.comment_label);
  }

  public AbstractCommentView(Context context, AttributeSet attrs) {
    super(context, attrs, R.plurals.comment_label);
  }

  /**
   * A null comment is ignored silently and a null image is only logged. A positive commenter id
   * loads that user's picture; zero or a negative id shows the default user icon.
   */
  public static void updateImage(final NetworkCircleImageView image, Comment comment) {
    if (null == comment) {
      return;
    } else if (null == image) {
      Ln.w("No image!");
      return;
    }

    if (comment.getCommenterId() > 0) {
      // TODO : est ce qu'il faut un fallback?
      ImageHelper.loadUserImage(image, comment.getCommenterId());
    } else {
      image.setImageResource(R.drawable.ic_user);
    }
  }

  @Override
  protected View buildItemViews(@NonNull Context context, @NonNull AndroidColors colors,
                                Comment item) {
    return new CommentItem(context).setItem(colors, item);
  }

  @WorkerThread
  protected abstract void getCommentList(@NonNull RemoteConfig config, int max, VolleyListener<CommentList> listener);

  public void updateOnUi(T commentable, @NonNull final RemoteConfig config, final Runnable whenDone) {
    if (commentable == null) {
      Ln.w("Nothing to get comments on !");
      return;
    }

    this.commentable = commentable;
    final CommentsState commentState = config.getCommentStatus();
    // Only PostAuth, PostAll and DisplayOnly show comments; a null or any other state hides the
    // view without making a request.
    if (commentState != null && commentState.in(CommentsState.PostAuth, CommentsState.PostAll, CommentsState.DisplayOnly)) {
      setVisibility(View.VISIBLE);
      AuthSchemeFactory.isAccessAllowed(getContext(), config, new IAuthListener2() {
        @Override
        public void accessAllowed(AuthData authData) {
          Ln.v("Requesting %d comments...", maxComments);
          getCommentList(config, maxComments, new VolleyListener<CommentList>() {
            @Override
            public void onErrorResponse(VolleyError error) {
              Ln.w(error.getCause(), "Error getting comment list: " + error.getMessage());
              setVisibility(View.GONE);
            }

            @Override
            public void onResponse(CommentList commentList) {
              lastCommentList = commentList;
              final AndroidColors colors = new AndroidColors(getContext(), config.getCustomization());
              // A null list is shown as empty with a total of 0, which makes updateContent hide
              // the whole view.
              if (commentList == null) {
                updateContent(colors, new ArrayList<Comment>(), 0);
              } else {
                updateContent(colors, commentList.getList(), commentList.getCount());
              }

              // whenDone runs only after a successful response, never on error or denied access.
              if (null != whenDone) {
                whenDone.run();
              }
            }
          });
        }

        @Override
        public void accessDenied(@NonNull final String reason) {
          // Denied access both hides the view and shows an error dialog with the reason.
          setVisibility(View.GONE);
          final String msg = "Error getting comments: acces denied - " + reason;
          Ln.w(msg);
          DialogHelper.showError(getContext(), msg);
        }
      });
    } else {
      setVisibility(View.GONE);
    }
  }
}
