/*
 * Popup that shows a comment passed in its arguments. onCreate reads the comment, and
 * onCreateDialog inflates the layout and keeps references to its views. Each onResume then
 * repopulates those views: the comment waits for an asynchronous config lookup, after which text,
 * poster, Twitter link, date and avatar are set. When the comment names a broadcast, its program
 * element is loaded in the background and the "during" line is posted back through a Handler.
 */
package com.teltetro.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.Formats;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.AbstractCommentView;
import com.teltetro.android.ui.NetworkCircleImageView;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.HtmlCompat;
import com.teltetro.android.util.Misc;

/**
 * Show a popup dialog with the details of a comment
 */
public class CommentDetailDialog extends AbstractTeltetroDialog {
  /**
   * Argument key under which show() stores the comment and onCreate reads it back.
   */
  static final String COMMENT = "COMMENT";
  /**
   * Created with the fragment, so it posts to the looper of the thread that constructed it;
   * onCommentElement uses it to run the extra-line update.
   */
  private Handler handler = new Handler();
  protected TextView description;
  protected TextView poster;
  protected TextView twitterLink;
  protected TextView date;
  protected TextView extra;
  protected Long commentId;
  protected NetworkCircleImageView image;
  private Comment commentArgv;

  public static void show(FragmentActivity activity, Comment comment) {
    Bundle args = new Bundle();
    args.putSerializable(COMMENT, comment);
    FragmentDialogHelper.show(activity, CommentDetailDialog.class, args);
  }

  /**
   * Runs through the handler. extra is null until onCreateDialog has run, and in that case the
   * update is dropped; a null element hides the line.
   */
  private void onCommentElement(final ProgramElement element) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (Ln.isVerboseEnabled()) {
          Ln.v("Handling element %s of comment " + commentId, element);
        }


        if (extra == null) {
          return;
        }

        if (element == null) {
          Ln.w("Unable to set comment detail : GUI not initialized.");
          extra.setVisibility(View.GONE);
        } else {
          extra.setVisibility(View.VISIBLE);
          extra.setText(getString(R.string.during, element.getBroadcastTitle()));
        }
      }
    });
  }

  /**
   * A program element can only be loaded with the remote config, so the comment is handled once
   * the config provider answers. A config error shows a long toast instead.
   */
  public void onCommentReceived(Comment comment) {
    TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
      @Override
      public void onConfig(@NonNull RemoteConfig config) {
        CommentDetailDialog.this.onCommentReceived(comment, config);
      }

      @Override
      public void onConfigError(@NonNull String e) {
        Toast.makeText(getActivity(), "Unable to display comment: " + e, Toast.LENGTH_LONG).show();
      }
    });
  }

  private void onCommentReceived(Comment comment, RemoteConfig config) {
    // A null comment leaves every view untouched.
    if (comment == null) {
      return;
    }

    description.setText(comment.getComment());

    // Comments with the NO_BROADCAST id have no program to name, so the extra line is hidden
    // without any request.
    if (Comment.NO_BROADCAST == comment.getBroadcastId()) {
      extra.setVisibility(View.GONE);
    } else {
      DaoFactory.instance().getDao().loadProgramElement(getContext(), config, comment.getBroadcastId(), new VolleyListener<ProgramElement>() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
          // On a failed element load the line is hidden directly in the callback, not through the
          // handler.
          Ln.e(volleyError.getCause(), "Unable to show comment element: ");
          extra.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(ProgramElement element) {
          onCommentElement(element);
        }
      });
    }

    if (comment.twitter != null) {
      // Drops the first character of the user name, so "@abc" gives the profile path abc; the user
      // must be non-empty or substring throws. The URL and the name are both HTML-escaped before
      // going into the anchor, so any markup in them shows as text.
      String profileUrl = "https://twitter.com/" + comment.getUser().substring(1);
      poster.setText(HtmlCompat.fromHtml(getString(R.string.comment_detail_poster, "<a href=\"" + TextUtils.htmlEncode(profileUrl) + "\">" + TextUtils.htmlEncode(comment.getUser()) + "</a>")));
      // LinkMovementMethod makes the anchor inside the text respond to taps.
      poster.setMovementMethod(LinkMovementMethod.getInstance());
      poster.setClickable(true);
    } else {
      poster.setText(getString(R.string.comment_detail_poster, comment.getUser()));
      poster.setClickable(false);
    }

    if (comment.twitter != null && !Misc.isEmpty(comment.twitter.url)) {
      twitterLink.setVisibility(View.VISIBLE);
      // The escaped tweet URL goes into the view_on_twitter string, which is then parsed as HTML.
      String tlink = getString(R.string.view_on_twitter, TextUtils.htmlEncode(comment.twitter.url));
      twitterLink.setText(HtmlCompat.fromHtml(tlink));
      twitterLink.setMovementMethod(LinkMovementMethod.getInstance());
      twitterLink.setClickable(true);
    } else {
      twitterLink.setVisibility(View.GONE);
    }
    date.setText(getString(R.string.comment_detail_date, Formats.formatDate(getActivity(), comment.getDate())));

    // Same avatar order as the list row: the Twitter profile image first, otherwise
    // AbstractCommentView.updateImage decides from the comment.
    if (comment.twitter != null && !Misc.isEmpty(comment.twitter.profileImageUrl)) {
      ImageHelper.loadImage(image, comment.twitter.profileImageUrl, ImageHelper.DEFAULT_USER_IMAGE);
    } else {
      AbstractCommentView.updateImage(image, comment);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    commentId = (Long) getArguments().getSerializable("ARG");
    commentArgv = (Comment) getArguments().getSerializable(COMMENT);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

/*First, we create a Dialog builder*/
    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
        .title(R.string.comment_detail_dialog_title)
        .cancelable(true);
    View dialogContent = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comment_detail, (ViewGroup) getActivity().findViewById(R.id.comment_detail_root));
    // The view fields are assigned here, before onResume fills them with the comment's data.
    description = (TextView) dialogContent.findViewById(R.id.comment_detail_data);
    poster = (TextView) dialogContent.findViewById(R.id.comment_detail_poster);
    date = (TextView) dialogContent.findViewById(R.id.comment_detail_date);
    extra = (TextView) dialogContent.findViewById(R.id.comment_detail_extra);
    image = (NetworkCircleImageView) dialogContent.findViewById(R.id.comment_detail_image);
    twitterLink = (TextView) dialogContent.findViewById(R.id.comment_twitter);
    builder.positiveText(R.string.alert_chooser_close).onPositive(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
      }
    }).customView(dialogContent, true);

    // Colors are applied to every content view only when the helper returns them.
    AndroidColors androidColors = FragmentDialogHelper.applyColors(this, builder);
    if (androidColors != null) {
      androidColors.setColor(description);
      androidColors.setColor(poster);
      androidColors.setColor(date);
      androidColors.setColor(extra);
      androidColors.setColor(image);
      androidColors.setColor(twitterLink);
    }

    return builder.show();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Repopulates on every resume, so coming back to the dialog fetches the config and the
    // broadcast line again.
    if (commentArgv != null) {
      this.onCommentReceived(commentArgv);
    } else {
      Ln.e("Don't know how to refresh comment !");
    }
  }
}
