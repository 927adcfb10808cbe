/*
 * Pager adapter for the main tabs, in position order: live, program list, podcasts, alerts and,
 * when enabled, comments. getItem builds a fresh fragment for each position. instantiateItem and
 * destroyItem keep registeredFragments in step with the fragments the pager currently holds, so
 * titles, floating-button updates and refreshes reach only those fragments. setCommentVisible
 * toggles the fifth tab by changing getCount and telling the pager to query again.
 */
package com.teltetro.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.navigation.FloatingButtons;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.subscriptions.SubscribeFragment;
import com.teltetro.android.ui.AbstractTeltetroFragment;
import com.teltetro.android.ui.comment.CommentFragment;
import com.teltetro.android.ui.list.BroadcastListFragment;
import com.teltetro.android.ui.list.PodcastListFragment;
import com.teltetro.android.ui.live.LiveFragment;

public class RadioPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * The positive constants match the cases of getItem's switch; NONE is -1, outside every tab
	 * position.
	 */
	public static final int NONE = -1;
	public static final int LIVE = 0;
	public static final int PROGRAM = 1;
	public static final int PODCAST = 2;
	public static final int ALERT = 3;
	public static final int COMMENTS = 4;

	private boolean displayComment = false;

	/**
	 * Keyed by position. It holds fragments only between instantiateItem and destroyItem, so
	 * lookups return null for tabs the pager has not built or has released.
	 */
	private final SparseArray<AbstractTeltetroFragment> registeredFragments = new SparseArray<>();
	
	/**
	 * @param fm
	 *             Fragment manager
	 */
	public RadioPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Dropping the entry first keeps a destroyed fragment from receiving button updates or
		// refreshes.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}
	
	@Override
	public int getCount() {
		// COMMENTS is position 4, so that tab is reachable only when the count is 5.
		if(displayComment)
			return 5;
		else
			return 4;
	}
	
	/**
	 * @param selectedPosition
	 *             Selected position
	 * @param fb
	 *             Floating button
	 * @param config
	 *             Config
	 */
	public void updateFloatingButton(int selectedPosition, FloatingButtons fb, RemoteConfig config) {
		for (int i = 0; i < registeredFragments.size(); i++) {
			int key = registeredFragments.keyAt(i);
			AbstractTeltetroFragment fragment = registeredFragments.get(key);
			// The selected tab gets the buttons and every other registered tab gets null; for
			// example, selecting 2 with tabs 1 to 3 built gives the buttons only to the podcast
			// list.
			if (selectedPosition == key) {
				fragment.updateFloatingButton(fb, config);
			} else {
				fragment.updateFloatingButton(null, config);
			}
		}
	}
	
	public AbstractTeltetroFragment getExistingFragmentAt(int i) {
		return registeredFragments.get(i);
	}
	
	
	@Override
	public AbstractTeltetroFragment getItem(int position) {
		switch (position) {
		case LIVE:
			return new LiveFragment();
		case PROGRAM:
			return new BroadcastListFragment();
		case PODCAST:
			return new PodcastListFragment();
		case ALERT:
			return new SubscribeFragment();
		case COMMENTS:
			return new CommentFragment();

		}
		// Positions outside 0 to 4 yield no fragment.
		return null;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Returns null when the fragment at that position is not built yet or its title lookup
		// throws.
		try {
			AbstractTeltetroFragment fragment = registeredFragments.get(position);
			if (null != fragment) {
				return fragment.getPageTitle();
			} else {
				Ln.w("No fragment at position %d", position);
			}
		} catch (Exception e) {
			Ln.w(e, "Unable to compute drawable title.");
		}
		return null;
		
	}

	/**
	 * @param context
	 *            Local context
	 * @param position
	 *            Drawable position
	 * @return The drawable 's title, or null if unable to found it
	 */
	public String getPageTitleAsText(Context context, int position) {
		try {
			AbstractTeltetroFragment fragment = registeredFragments.get(position);
			if (null != fragment) {
				return fragment.getTitle(context);
			} else {
				Ln.w("No fragment at position %d", position);
			}
		} catch (Exception e) {
			Ln.w(e, "Unable to compute drawable title.");
		}
		return null;
	}
	
	@Override
	@NonNull
	public Object instantiateItem(ViewGroup container, int position) {
		// Keep a reference to each instantiated fragment by position
		AbstractTeltetroFragment fragment = (AbstractTeltetroFragment) super.instantiateItem(container, position);
		// Stores the instance the superclass returns, which may be a restored fragment rather than
		// one made by getItem.
		registeredFragments.put(position, fragment);
		return fragment;
	}
	
	@UiThread
	/**
	 * Ask for a refresh of all items
	 * 
	 * @param channel
	 *            Channel
	 */
	public void onRefresh(final Channel channel) {
		// Fragments are refreshed only after the config arrives, and the loop covers whatever is
		// registered at that moment, not what was registered when onRefresh was called.
		TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
			@Override
			public void onConfig(@NonNull RemoteConfig config) {
				for (int i = 0; i < registeredFragments.size(); i++) {
					AbstractTeltetroFragment t = getExistingFragmentAt(registeredFragments.keyAt(i));
					if (null != t) {
						t.refreshOnChannel(config, channel);
					}
				}
			}
			
			@Override
			public void onConfigError(@NonNull String reason) {
				Ln.e("Unable to refresh: %s", reason);
			}
		});
	}

	/**
	 * @param activateComment
	 *            Status
	 */
	public void setCommentVisible(boolean activateComment) {
		this.displayComment = activateComment;
		// Makes the pager call getCount again, which adds or removes the comments tab.
		notifyDataSetChanged();
	}
}
