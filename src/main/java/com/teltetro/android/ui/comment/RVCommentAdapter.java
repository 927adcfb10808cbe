/*
 * RecyclerView adapter for a channel's comments that stores only how many there are. Each holder
 * loads its own comment through holder.update with the current config, channel id and position.
 * refreshOnChannel switches to a channel and fetches the count, and onNetworkEnabled switches
 * every row to the no-network view. With a count of zero, the adapter still reports one row, so
 * the help or no-network message is shown.
 */
package com.teltetro.android.ui.comment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.CommentList;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.INetworkAware;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;

/**
 * This is the recycler view adapter to render the comments of a channel.
 */
class RVCommentAdapter extends RecyclerView.Adapter<AbstractCommentHolder> implements INetworkAware {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HELP = 1;
	private static final int TYPE_NO_NETWORK = 2;

	private boolean networkEnabled=false;
	
	@NonNull
	private RemoteConfig config;
	
	private long channelId=0;

	/**
	 * Never returns 0. For example, size 0 gives 1 row for the message, and size 12 gives 12
	 * comment rows.
	 */
	@Override
	public int getItemCount() {
		if(size == 0) {
			return 1; // Display help message
		}
		return size;
	}

	/**
	 * Network state wins over the count. With the network off, every position uses the no-network
	 * view; with the network on and size 0, the single row is the help view.
	 */
	@Override
	public int getItemViewType(int position) {
		if(!networkEnabled){
			return TYPE_NO_NETWORK;
		}
		if(size == 0) {
			return TYPE_HELP;
		}
		return TYPE_ITEM;
	}
	@Override
	public boolean isNetworkEnabled() {
		return networkEnabled;
	}
	protected int size;

	@Override
	public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
	  super.onAttachedToRecyclerView(recyclerView);
  }

	@Override
	public void onBindViewHolder(final AbstractCommentHolder holder, final int position) {
		// Request item data
		holder.update(config, channelId, position);
	}

	@Override
	public AbstractCommentHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		switch(viewType) {
			case TYPE_HELP: return RvCommentHelpHolder.inflate(parent);
			case TYPE_NO_NETWORK: return RvCommentHelpHolder.inflate(parent, R.string.error_no_network);
			default: return RvCommentItemHolder.inflate(parent);
		}
	}
	/**
	 * Turning the network off also drops the count, so the list collapses to the single no-network
	 * row. Turning it on leaves the count unchanged until the next refresh.
	 */
	@Override
	public void onNetworkEnabled(boolean enabled) {
		this.networkEnabled=enabled;
		if(!enabled) {
			this.size=0;
			notifyDataSetChanged();
		}
	}
	RVCommentAdapter(@NonNull RemoteConfig config) {
		this.config=config;
	}

	/**
	 * Fetches the comment count by requesting count 0 from offset 0. Only getCount of the response
	 * is used, not its items.
	 */
	@UiThread
	void refreshOnChannel(final @NonNull Context context,final RemoteConfig config, final Channel channel) {
		if(null == channel) {
			Ln.w("Unable to refresh : no channel provided:");
			return;
		}
		channelId=channel.getChannelId();
		Ln.v("Refreshing comments on channel %d...", channelId);
		// channelId is changed before the request is sent, so rows bound from now on ask for the
		// new channel.
		DaoFactory.instance().getDao().getChannelComments(context,config, channelId, 0, 0, new VolleyListener<CommentList>() {

			@Override
			public void onErrorResponse(final VolleyError error) {
				Ln.e(error.getCause(), "Unable to get comments of " + channel + ": " + error.getMessage());
			}

			@Override
			public void onResponse(final CommentList list) {
				// The count of a channel left since is dropped.
				if (channel.getChannelId() != channelId) {
					return;
				}
				if (null == list) {
					size=0;
				}else {
					size = list.getCount();
				}
				Ln.v("count updated to %d", size);
				RVCommentAdapter.this.notifyDataSetChanged();
			}
		});
	}
	/**
	 * Asks for exactly one comment at position on the channel set by the last refreshOnChannel.
	 * The caller's listener receives the list directly.
	 */
	void getItemAt(final Context context,final RemoteConfig config, final int position, final VolleyListener<CommentList> listener) {
		DaoFactory.instance().getDao().getChannelComments(context,config, channelId, position, 1, listener);
	}
}
