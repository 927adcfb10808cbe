/*
 * Passes comment-posted events to registered listeners on the thread of the given Handler.
 * Listeners live in a set, so adding one twice changes nothing, and add/remove return whether the
 * set changed.
 */
package com.teltetro.android.event;

import android.os.Handler;

import com.teltetro.android.bo.Comment;

import java.util.HashSet;
import java.util.Set;

public class CommentHelper {
	private final Set<ICommentListener> commentListeners = new HashSet<>();
	private final Handler handler;

	public CommentHelper(Handler handler) {
		this.handler = handler;
	}

	public boolean addCommentListener(ICommentListener listener) {
		synchronized (commentListeners) {
			return commentListeners.add(listener);
		}
	}

	public void notifyCommentPosted(Comment comment) {
		synchronized (commentListeners) {
			// The lock covers only the loop; each callback runs later on the handler, outside the
			// lock.
			for (final ICommentListener listener : commentListeners) {
				handler.post(new Runnable() {
					@Override
					public void run() {

						listener.onCommentPosted(comment);
					}
				});
			}
		}
	}

	public boolean removeCommentListener(ICommentListener listener) {
		synchronized (commentListeners) {
			return commentListeners.remove(listener);
		}
	}

	public interface ICommentListener {
		void onCommentPosted(Comment comment);
	}
}
