/*
 * Adapter that shows one row per broadcast ID, or a single placeholder row when the list is empty.
 * The placeholder reports no network while networking is off, or shows the no-future-program help
 * once loading has stopped. Each item row is a BroadcastItemDataHolder that loads its own element
 * from its ID when bound. setList replaces the ID list whole, losing the network clears it, and
 * any listened-status change redraws every row.
 */
package com.teltetro.android.ui.list;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.teltetro.android.R;
import com.teltetro.android.bo.IdList;
import com.teltetro.android.dao.INetworkAware;
import com.teltetro.android.player.LocalPodcastInfo;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.IColorSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class BroadcastListViewAdapter extends RecyclerView.Adapter<AbstractHolder>
        implements LocalPodcastInfo.PodcastStatusChangeListener, INetworkAware, IColorSupport
{
    private static final int TYPE_ITEM = 0;
    static final int TYPE_HELP = 1;
    static final int TYPE_NO_NETWORK = 2;

    /**
     * Guarded by its own lock in onDestroy and onMusicChanged; this adapter does not add to it.
     */
    final HashSet<AbstractHolder> holders = new HashSet<>();
    protected final ListItemEventListener listener;
    private final Handler handler;
    protected AndroidColors colors;
    /**
     * Row IDs in display order; an empty list still yields one placeholder row.
     */
    private final List<Long> ids = new ArrayList<>();
    /**
     * Starts false, so until onNetworkEnabled(true) the list shows only the no-network row.
     */
    private boolean networkEnabled = false;
    /**
     * Starts true, so an empty list shows a blank, unbound item row instead of the help text until
     * setWorking(false).
     */
    private boolean working = true;

    BroadcastListViewAdapter(ListItemEventListener pListener) {
        listener = pListener;
        // Handler() binds to the constructing thread's looper; it is used to move listen-status
        // callbacks onto that thread.
        handler = new Handler();
    }

    @Override
    public int getItemCount() {
        // One row even with no IDs, so the placeholder has a position to occupy.
        if(ids.isEmpty())
            return 1;
        return ids.size();
    }

    @Override
    public long getItemId(int pPosition) {
        synchronized (ids) {
            // The placeholder position has no ID and reports NO_ID.
            if(ids.isEmpty())
                return RecyclerView.NO_ID;
            return ids.get(pPosition);
        }
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // Checked first, so without network every position uses the no-network layout.
        if(!networkEnabled)
            return TYPE_NO_NETWORK;
        if(ids.isEmpty() && !working)
            return TYPE_HELP;
        else
            return TYPE_ITEM;
    }

    @Override
    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView pRecyclerView) {
        super.onAttachedToRecyclerView(pRecyclerView);
    }

    @Override
    public void onBindViewHolder(AbstractHolder pHolder, int pPosition) {
        // Placeholder rows have no ID to load, so binding them does nothing.
        if(ids.isEmpty())
            return;
        pHolder.update(ids.get(pPosition));
    }

    @Override
    public AbstractHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
        switch (pViewType) {
            case TYPE_HELP:
                return EmptyItemHolder.inflate(colors, pParent, R.string.no_future_program);
            case TYPE_NO_NETWORK:
                return EmptyItemHolder.inflate(colors, pParent, R.string.error_no_network);
            default:
                // colors may still be null here if onCustomColors has not run yet.
                return BroadcastItemDataHolder.inflate(colors, listener, pParent);
        }
    }

    @Override
    public void onCustomColors(@NonNull AndroidColors pColors) {
        colors = pColors;
        // A full refresh rebinds every row, which makes each item row cancel and restart its load.
        notifyDataSetChanged();
    }

    public void onDestroy() {
        synchronized (this.holders) {
            this.holders.clear();
        }
    }

    @UiThread
    void onMusicChanged(Long pMusicId) {
        synchronized (this.holders) {
            for (final AbstractHolder item : this.holders) {
                item.updatePlayingStatus(pMusicId);
            }
        }
    }

    @Override
    public void onNetworkEnabled(boolean pEnabled) {
        this.networkEnabled = pEnabled;
        // Only disabling refreshes the list; re-enabling just sets the flag, so the IDs come back
        // only with the next setList.
        if(!networkEnabled) {
            ids.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void podcastListenStatusChanged(long bId) {
        // Posting moves the refresh onto the handler's thread, since RecyclerView change
        // notifications must be made on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @UiThread
    public void setList(IdList pIds) {
        ids.clear();
        // A null list just empties the adapter and leaves the placeholder row.
        if(null != pIds)
            ids.addAll(pIds.getIds());
        notifyDataSetChanged();
    }

    /**
     * For an empty list, this switches the placeholder between the blank item row and the help
     * row.
     */
    synchronized void setWorking(boolean pWorking) {
        this.working = pWorking;
        notifyDataSetChanged();
    }
}
