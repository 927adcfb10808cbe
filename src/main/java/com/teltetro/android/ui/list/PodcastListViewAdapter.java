/*
 * Creates row holders for the podcast list. The no-network and help view types get an
 * empty-message row with their own text, and every other type gets a podcast item row wired to the
 * list listener.
 */
package com.teltetro.android.ui.list;

import android.view.ViewGroup;

import com.teltetro.android.R;

/** Podcast list view adapter */
public class PodcastListViewAdapter extends BroadcastListViewAdapter {

    public PodcastListViewAdapter(ListItemEventListener listener) {
        super(listener);
    }

    @Override
    public AbstractHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AbstractHolder holder;
        switch (viewType) {
            case TYPE_NO_NETWORK:
                holder = EmptyItemHolder.inflate(colors, parent, R.string.error_no_network);
                break;
            case TYPE_HELP:
                holder = EmptyItemHolder.inflate(colors, parent, R.string.no_past_program);
                break;
            default:
                holder = PodcastItemDataHolder.inflate(colors, listener, parent);
                break;
        }
        // Locked on holders itself so this add does not interleave with other code that
        // synchronizes on the same collection.
        synchronized (holders) {
            holders.add(holder);
        }
        return holder;
    }
}
