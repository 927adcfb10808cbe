package com.teltetro.android.ui.comment;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltetro.android.config.bo.RemoteConfig;

/** VH for comment to use inside a CommentAdapter */
public abstract class AbstractCommentHolder extends RecyclerView.ViewHolder {
    /**
     * Constructor
     *
     * @param itemView The view of this list item
     */
    public AbstractCommentHolder(final View itemView) {
        // Subclasses bind their data by overriding update. The base version leaves the view
        // untouched.
        super(itemView);
    }

    /**
     * Update the view. This is the default implementation. Does nothing.
     *
     * @param position The position of the item within the adapter's data set.
     */
    @UiThread
    public void update(@NonNull RemoteConfig config, long commentableId, final int position) {
    }
}
