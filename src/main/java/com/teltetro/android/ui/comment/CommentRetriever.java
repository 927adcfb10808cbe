/*
 * Fills one comment row. It fetches the comment at a given position of a channel and, when that
 * comment is tied to a broadcast, also loads its program element; the results go to the holder
 * through acceptUpdate. Each execute call cancels the previous ItemUpdateTask, so a recycled
 * holder does not receive results meant for an earlier position. Each task checks its canceled
 * flag under its own monitor before it delivers anything. When authentication changes, a retriever
 * with a task in progress runs execute again and lets the new access state decide whether to
 * refetch.
 */
package com.teltetro.android.ui.comment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.android.volley.VolleyError;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthenticationChangeListener;
import com.teltetro.android.auth.CancelableAuthListener;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.bo.CommentList;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.util.AndroidColors;

class CommentRetriever implements AuthenticationChangeListener {

    /**
     * Cancels any running task, records the position and channel, and starts a new request only
     * when refresh is true. With refresh false, the retriever is left idle with no task.
     */
    @UiThread
    public synchronized void execute(final @NonNull RemoteConfig config, final long channelId, final int position, final boolean refresh) {
        if(null != itemUpdateTask) {
            itemUpdateTask.cancel();
        }
        this.position = position;
        this.channelId = channelId;
        if(refresh) {
            itemUpdateTask = new ItemUpdateTask(config, channelId, position);
        } else {
            itemUpdateTask = null;
        }
    }
    /**
     * Acts only while a task exists. The current task receives the new config, then execute
     * cancels it and, when access is allowed, starts a fresh task. When access is not allowed, the
     * task is cleared.
     */
    @Override
    @UiThread
    public void onAuthenticationChange(@NonNull RemoteConfig config, AuthData authData, boolean allowed) {
        synchronized (CommentRetriever.this) {
            if (null != itemUpdateTask) {
                itemUpdateTask.setConfig(config);
                execute(config, channelId, position,allowed);
            }
        }
    }

    private class ItemUpdateTask extends VolleyListener<CommentList> {

        /**
         * The request is sent from the constructor itself, asking for 1 comment starting at
         * position, with this task as its listener.
         */
        ItemUpdateTask(@NonNull final RemoteConfig config, final long channelId,final int position) {
            this.config = config;
            this.position = position;
            this.channelId = channelId;
            commentRequest =DaoFactory.instance().getDao().getChannelComments(holder.getContext(),config, channelId, position, 1, this);
        }
        /**
         * Setting the flag first makes any response that still arrives return early, even if the
         * underlying request has already completed.
         */
        protected synchronized void cancel() {
            this.canceled = true;
            if(null != commentRequest) {
                commentRequest.cancel();
            }
            if(null != elementRequest) {
                elementRequest.cancel();
            }
        }
        /**
         * Colors are built from the holder's current context. If the holder has no context,
         * nothing is displayed.
         */
        synchronized void display(final Comment comment) {
            final Context context = holder.getContext();
            if(null != context) {
                final AndroidColors colors = new AndroidColors(context,config.getCustomization());
                display(config, colors, comment);
            }
        }

        @UiThread
        void display(final @NonNull RemoteConfig config, final @NonNull AndroidColors colors, final Comment comment) {
            // A null comment clears the row through acceptUpdate with both data arguments null. It
            // runs without the canceled check.
            if(null == comment) {
                holder.acceptUpdate(config, colors, null, null);
                return;
            }
            synchronized(this) {
                if(canceled) {
                    return;
                }
                // Comments without a broadcast are shown right away. Otherwise, a second request
                // loads the program element before anything is shown.
                if(Comment.NO_BROADCAST == comment.getBroadcastId()) {
                    holder.acceptUpdate(config, colors, comment, null);
                } else {
                    elementRequest = DaoFactory.instance().getDao().loadProgramElement(holder.getContext(), config, comment.getBroadcastId(), new VolleyListener<ProgramElement>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The nested callbacks lock the task too, so a cancel between the two
                            // requests stops the row update.
                            synchronized(ItemUpdateTask.this) {
                                if (canceled) {
                                    return;
                                }
                                // If the element fails to load, the comment is still shown, just
                                // without its broadcast element.
                                holder.acceptUpdate(config, colors, comment, null);
                            }
                        }
                        @Override
                        public void onResponse(ProgramElement element) {
                            synchronized(ItemUpdateTask.this) {
                                if (canceled) {
                                    return;
                                }
                                holder.acceptUpdate(config, colors, comment, element);
                            }
                        }
                    });
                }
            }
        }
        @Override
        public synchronized void onErrorResponse(VolleyError error) {
            if(canceled) {
                return;
            }
            Ln.e(error.getCause(), "Unable to get channel comment at position " + position + ": " + error.getMessage());
            display(null);
        }

        @Override
        public synchronized void onResponse(final CommentList list) {
            if(canceled) {
                return;
            }
            // A null response, an empty list and a null first entry all clear the row through
            // display(null).
            if(null == list) {
                Ln.w("Unable to get comment : null response");
                display(null);
                return;
            }
            if (list.getList().isEmpty()) {
                Ln.w("No comment at position %d on channel %d", position, channelId);
                display(null);
                return;
            }
            final Comment comment = list.getList().get(0);
            if (null == comment) {
                Ln.v("No comment at position %d on channel %d", position, channelId);
                display(null);
                return;
            }
            display(comment);
        }
        private CancelableAuthListener commentRequest;
        private CancelableAuthListener elementRequest;
        private RemoteConfig config;
        private boolean canceled = false;
        protected final long channelId;
        final int position;
        private final long start = System.currentTimeMillis();
        /**
         * Synchronized like cancel and display, so the config swap does not race with a delivery
         * in progress.
         */
        public synchronized void setConfig(final RemoteConfig config) {
            this.config = config;
        }
    }

    private final RvCommentItemHolder holder;
    protected int position;
    private long channelId;
    private ItemUpdateTask itemUpdateTask = null;

    CommentRetriever(RvCommentItemHolder holder) {
        this.holder =holder;
    }
}
