package com.teltetro.android.ui.comment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.FragmentDialogHelper;
import com.teltetro.android.player.AnalyticHelper;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.AbstractCommentView;

/**
 * This is comment dialog for broadcasts<br/>
 * It provides custom parameter for logging and behave as expected...
 */
public class PostBroadcastCommentDialog extends AbstractPostCommentDialog {

	/**
	 * Argument key of the serialized element, read back in onCreate.
	 */
	private static final String ELEMENT = "ELEMENT";

	/**
	 * This is the default dialog options<br/>
	 * It is using an argument to keep specific parameters
	 * 
	 * @param activity Activity on which displaying the dialog.
	 * @param element Element to post the comment on.
	 * @param commentView View requesting the show of this dialog.
     */
	public static void show(final FragmentActivity activity, final ProgramElement element, final AbstractCommentView<?> commentView) {
		final Bundle args = new Bundle();
		args.putLong("ARG", element.getBroadcastId());
		args.putSerializable(ELEMENT, element);
		FragmentDialogHelper.show(activity, PostBroadcastCommentDialog.class, args);
	}
	
	private ProgramElement element = null;

	@Override
	String getTitle() {
		// Falls back to the parent's title when no element was given.
		if(null == element) {
			return super.getTitle();
		}
		return element.getBroadcastTitle();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The element is read from the arguments, which the fragment keeps when the dialog is
		// re-created.
		this.element = (ProgramElement) getArguments().get(ELEMENT);
	}
	@Override
	public Request<?> post(RemoteConfig config, final String title, final String content, final VolleyListener<Comment> listener) {
		// Posts through the application with the element. The analytics event is sent only on
		// success, before the caller's listener runs.
		return TeltetroApplication.getInstance().postComment(config, element, title, content, new VolleyListener<Comment>() {

			@Override
			public void onErrorResponse(final VolleyError error) {
				listener.onErrorResponse(error);
			}

			@Override
			public void onResponse(final Comment comment) {
				AnalyticHelper.instance().sendCommentBroadcast((TeltetroApplication<?>) getActivity().getApplication(), element);
				listener.onResponse(comment);
			}
		});
	}
}
