/*
 * Dialog that posts a comment on a channel rather than on a broadcast. show stores the channel id
 * under "ARG" and the whole channel under CHANNEL. onCreate reads the channel back, and getTitle
 * and post then use it. On success, post sends a channel-comment analytics event and then forwards
 * the comment to the caller's listener. Errors are forwarded unchanged.
 */
package com.teltetro.android.ui.comment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.player.AnalyticHelper;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.AbstractCommentView;

/**
 * This is comment dialog for channels<br/>
 * It provides custom parameter for logging and behave as expected...
 */
public class PostChannelCommentDialog extends AbstractPostCommentDialog {

	private static final String CHANNEL = "CHANNEL";

	/**
	 * The commentView argument is not put into the arguments. Only the channel travels to the
	 * dialog, through the Bundle.
	 */
	public static void show(final FragmentActivity activity, final Channel channel, final AbstractCommentView<?> commentView) {
		final Bundle args = new Bundle();
		args.putLong("ARG", channel.getChannelId());
		args.putSerializable(CHANNEL, channel);
		FragmentDialogHelper.show(activity, PostChannelCommentDialog.class, args);
	}
	
	private Channel channel;

	@Override
	String getTitle() {
		// Before onCreate has read the arguments, the title falls back to the parent's default.
		if(null == channel) {
			return super.getTitle();
		}
		return channel.getName();
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The channel must be Serializable, as show stores it with putSerializable. It is null if
		// the arguments lack that key.
		this.channel = (Channel) getArguments().get(CHANNEL);
	}
	@Override
	public Request<?> post(RemoteConfig config, final String title, final String content, final VolleyListener<Comment> listener) {
		// The two null arguments are passed as they are, which distinguishes this call from the
		// broadcast variant that posts through the application with an element.
		return DaoFactory.instance().getDao().postComment(config, channel.getChannelId(), null, null, title, content, new VolleyListener<Comment>() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				listener.onErrorResponse(error);
			}

			@Override
			public void onResponse(final Comment comment) {
				// Analytics is sent before the caller's listener, so a post counts as soon as the
				// server accepts it.
				AnalyticHelper.instance().sendCommentChannel((TeltetroApplication<?>) getActivity().getApplication(), channel);
				listener.onResponse(comment);
			}
		});
	}
}
