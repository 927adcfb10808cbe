/*
 * Row for one comment, showing the quoted text, a footer with the author and date, the commenter's
 * picture, and an extra line naming the broadcast the comment was made during. The broadcast line
 * is filled asynchronously. setItem asks the config provider for the config, then loads the
 * program element through the DAO and posts the view update back through this view. Tapping the
 * row opens CommentDetailDialog.
 */
package com.teltetro.android.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.Formats;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.dialog.CommentDetailDialog;
import com.teltetro.android.util.AndroidColors;

/**
 * Une ligne de commentaire: une image, le commentaire et la ligne de signature avec l'utilisateur,
 * la date de publication et l'émission
 */
public class CommentItem extends AbstractRichNamedItem<Comment> implements View.OnClickListener {
  /**
   * Wraps the text in double quotes; for example, "  nice show " is first trimmed and then becomes
   * "\"nice show\"".
   */
  private static final String CONTENT_FORMAT = "\"%s\"";
  private TextView extra;

  /**
   * Returns null when the context or the comment is missing, and setFooterText turns that into a
   * hidden footer.
   */
  public static String buildHeaderText(Context context, Comment item) {
    if (null == context || null == item) {
      return null;
    } else {
      return context.getResources().getString(R.string.comment_item_header_format,
      item.getUser(), Formats.formatDate(context, item.getDate()));
    }
  }
  public CommentItem(Context context) {
    super(context);
  }

  public CommentItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void _initialize(Context context) {
    super._initialize(context);
    // extra is looked up only after super has inflated the shared layout.
    extra = (TextView) findViewById(R.id.rich_named_item_extra);
  }

  @Override
  public void onClick(View v) {
    if (null != item && v.getContext() instanceof FragmentActivity) {
      CommentDetailDialog.show(((FragmentActivity) v.getContext()), item);
    }
  }

  @Override
  public CommentItem setItem(@NonNull final AndroidColors colors, final Comment item) {
    super.setItem(colors, item);
    if (null == item) {
      return null;
    }
    // this.item has just been set to the same comment by super.setItem.
    AbstractCommentView.updateImage(image, this.item);

    content.setText(String.format(CONTENT_FORMAT, item.getComment().trim()));
    setFooterText(buildHeaderText(getContext(), item));

    // Comments tied to no broadcast skip the lookup, so extra stays as inflated.
    if (Comment.NO_BROADCAST != item.getBroadcastId()) {
      TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
        @Override
        public void onConfig(RemoteConfig config) {
          DaoFactory.instance().getDao().loadProgramElement(getContext(), config,
          item.getBroadcastId(),
          new VolleyListener<ProgramElement>() {
            @Override
            public void onErrorResponse(VolleyError error) {
              Ln.e(error.getCause(), "Unable to show comment element: ");
              // post runs the visibility change on the UI thread through this view's message
              // queue.
              post(new Runnable() {
                @Override
                public void run() {
                  extra.setVisibility(GONE);
                }
              });
            }

            @Override
            public void onResponse(final ProgramElement broadcast) {
              post(new Runnable() {
                @Override
                public void run() {
                  // A null element hides the line rather than showing an empty title.
                  if (null == broadcast) {
                    extra.setVisibility(GONE);
                  } else {
                    extra.setVisibility(VISIBLE);
                    extra.setText(getResources().getString(R.string.during, broadcast.getBroadcastTitle()));
                  }
                }
              });
            }
          });
        }
        @Override
        public void onConfigError(String error) {
          // A config error is only logged; extra is left as it was.
          Ln.e("Display concerned broadcast: %s", error);
        }
      });
    }
    return this;
  }
}
