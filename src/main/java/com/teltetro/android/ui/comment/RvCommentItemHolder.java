/*
 * Binds one comment row of a RecyclerView in two phases. First, update clears the row's texts,
 * cancels any image request still pending from the previous bind, fades the views out, and hands
 * config, channel and position to a CommentRetriever built around this holder. Then acceptUpdate
 * fills in the quote, the header, the broadcast line and the avatar, and fades the data back in.
 * The imageContainer field links the two phases: acceptUpdate stores the running image request,
 * and the next update cancels it.
 */
package com.teltetro.android.ui.comment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.teltetro.android.R;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.Formats;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.ui.Animations;
import com.teltetro.android.ui.NetworkCircleImageView;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.Misc;

public class RvCommentItemHolder extends AbstractCommentHolder {
  /**
   * Wraps the comment in double quotes; acceptUpdate trims it first, so "  hi " is shown as "hi"
   * in quotes.
   */
  private static final String CONTENT_FORMAT = "\"%s\"";
  protected final View view;

  private final TextView content;
  private final TextView header;
  private final TextView extra;
  private final CommentRetriever retriever;

  private NetworkCircleImageView image;
  private ImageLoader.ImageContainer imageContainer;
  private View dataLayout;

  private RvCommentItemHolder(@NonNull View itemView) {
    super(itemView);
    this.view = itemView;
    this.retriever = new CommentRetriever(this);

    content = (TextView) itemView.findViewById(R.id.comment_item_content);
    header = (TextView) itemView.findViewById(R.id.comment_item_header);
    extra = (TextView) itemView.findViewById(R.id.comment_item_extra);
    image = (NetworkCircleImageView) itemView.findViewById(R.id.comment_item_image);
    dataLayout = itemView.findViewById(R.id.data_layout);

  }

  /**
   * Returns null when either argument is null; otherwise fills the header format string with the
   * user and the date formatted for that context.
   */
  public static String buildHeaderText(Context context, Comment comment) {
    if (context == null || comment == null) {
      return null;
    }

    return context.getResources().getString(R.string.comment_item_header_format, comment.getUser(), Formats.formatDate(context, comment.getDate()));
  }

  public static RvCommentItemHolder inflate(ViewGroup parent) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_rv_item, parent, false);

    return new RvCommentItemHolder(view);
  }

  @UiThread
  public void acceptUpdate(@NonNull RemoteConfig config, @NonNull AndroidColors colors, Comment comment, ProgramElement element) {
    colors.setColor(content);
    colors.setColor(header);
    colors.setColor(extra);
    colors.setColor(image);

    // A null comment blanks all three texts and shows the error icon, but the data layout below
    // still fades in.
    if (comment == null) {
      content.setText(null);
      header.setText(null);
      extra.setText(null);
      image.setImageResource(R.drawable.ic_error);
      Ln.w("No comment !");
    } else {
      content.setText(String.format(CONTENT_FORMAT, comment.getComment().trim()));
      header.setText(buildHeaderText(header.getContext(), comment));

      extra.setVisibility(View.GONE);
      if (element == null) {
        extra.setVisibility(View.GONE);
      } else {
        extra.setVisibility(View.VISIBLE);
        extra.setText(extra.getResources().getString(R.string.during, element.getBroadcastTitle()));
      }

      // Avatar choice, in order: the Twitter profile image URL if present, then the user image for
      // a positive commenter id, else the plain user icon. The icon case leaves no request to
      // track, so the next update has nothing to cancel.
      if (comment.twitter != null && !Misc.isEmpty(comment.twitter.profileImageUrl)) {
        imageContainer = ImageHelper.loadImage(image, comment.twitter.profileImageUrl, ImageHelper.DEFAULT_USER_IMAGE);
      } else if (comment.getCommenterId() > 0) {
        imageContainer = ImageHelper.loadUserImage(config, image, comment.getCommenterId());
      } else {
        imageContainer = null;
        image.setImageResource(R.drawable.ic_user);
      }
    }

    Animations.fadeIn(dataLayout);
  }

  public Context getContext() {
    if (view == null) {
      return null;
    }

    return view.getContext();
  }

  @UiThread
  @Override
  public synchronized void update(@NonNull RemoteConfig config, long channelId, int position) {
    // Every bind reloads the row: after a refresh (e.g. a posted comment) the same position holds
    // another comment.
    content.setText(null);
    header.setText(null);
    extra.setText(null);

    // Cancelling the previous request keeps a late image for the comment that used to sit at this
    // position from landing in the recycled row.
    if (imageContainer != null) {
      Ln.v("Image canceled at %s", imageContainer.getRequestUrl());
      imageContainer.cancelRequest();
      imageContainer = null;
    }

    image.setImageResource(0);
    Animations.fadeOut(image);
    Animations.fadeOut(dataLayout);
    retriever.execute(config, channelId, position, true);
  }
}
