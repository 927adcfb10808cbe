/*
 * Shows the comment list of the current channel and lets the user open one comment or post a new
 * one. The list adapter is built in onStart once the remote config arrives, and it holds only a
 * comment count. onRefresh runs on resume, swipe, a posted comment or a network change: it updates
 * the adapter's network flag, then asks the channel manager for channels. ChannelCallback receives
 * the current channel, fetches the config again, and calls refreshOnChannel, which lets the
 * adapter reload the count. Code that creates, replaces or reads commentAdapter in onStart,
 * onClickAt, onRefresh, onNetworkUpdate and refreshOnChannel synchronizes on the fragment
 * instance.
 */
package com.teltetro.android.ui.comment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.ProgressIndicator;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.IAuthListener2;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.Comment;
import com.teltetro.android.bo.CommentList;
import com.teltetro.android.bo.CommentsState;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.event.CommentHelper;
import com.teltetro.android.navigation.FloatingButtons;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.AbstractTeltetroFragment;
import com.teltetro.android.ui.ItemClickSupport;
import com.teltetro.android.ui.RVOnScrollListener;
import com.teltetro.android.ui.dialog.CommentDetailDialog;
import com.teltetro.android.util.AndroidColors;

import java.util.Collection;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Fragment listing the comments of the current channel.
 */
public class CommentFragment extends AbstractTeltetroFragment {
    /**
     * The same instance is registered in onCreate, passed to getChannels in onRefresh and removed
     * in onDestroy, so removeListener matches the registered listener.
     */
    private final ChannelCallback mChannelListener = new ChannelCallback();
    /**
     * A newly posted comment changes the count, so the whole list is refreshed.
     */
    private final CommentHelper.ICommentListener commentListener=new CommentHelper.ICommentListener() {
        @Override
        public void onCommentPosted(Comment comment) {
            onRefresh();
        }
    };

	/**
	 * Fetches the single comment at the clicked position for the adapter's current channel and
	 * opens it in a detail dialog. The config is loaded first because the adapter and the request
	 * both need it.
	 */
	protected void onClickAt(final int position) {
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver(){

            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                synchronized(CommentFragment.this) {
                    // A click can come before the config callback from onStart has built the
                    // adapter, so one is created here. Such an adapter has channel id 0 until a
                    // refresh sets a channel.
                    if(commentAdapter == null) {
                        commentAdapter = new RVCommentAdapter(config);
                    }
                    commentAdapter.getItemAt(getContext(), config, position, new VolleyListener<CommentList>() {
                      @Override
                      public void onErrorResponse(VolleyError error) {
                        Ln.e(error.getCause(), "Error getting comment at position " + position + " : " + error.getMessage());
                    }

                      @Override
                      public void onResponse(CommentList list) {
                        // A null list, an empty list and a null first element are all treated
                        // alike and show the same error.
                        if (list == null || list.getList().size() <= 0 || list.getList().get(0) == null) {
                          DialogHelper.showError(getContext(), R.string.comment_display_error);
                        } else {
                            CommentDetailDialog.show(getActivity(), list.getList().get(0));
                        }
                      }
                    });
                }
            }

            @Override
            public void onConfigError(@NonNull String errorMessage) {
                DialogHelper.showError(getContext(), "Unable to show comment: " + errorMessage);
            }
        });
    }

	/**
	 * Default constructor.<br/>
	 * Just forward parameters to super abstract object.
	 */
	public CommentFragment() {
		super("Commentaires", 40, R.drawable.ic_tab_comments, R.string.tab_comments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // When the application instance is missing, no listener is registered here, and the
        // comment and channel callbacks never reach this fragment.
        if(TeltetroApplication.getInstance()!=null){
            TeltetroApplication.getInstance().getCommentHelper().addCommentListener(commentListener);

            // Without a channel manager, onChannels is never called and the list is only refreshed
            // by network changes or posted comments.
            if(TeltetroApplication.getInstance().getChannelManager() == null) {
                Ln.w("Unable to register channe llistener: No channel manager !");
            } else {
                TeltetroApplication.getInstance().getChannelManager().addListener(mChannelListener);
            }
        }
    }
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must provide swipe_container, recycler_view and fast_scroller, because all
		// three are used below without null checks.
		final View rootView = inflater.inflate(R.layout.comment_rv_fragment, container, false);
      SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_container);
      // A swipe gesture goes through the same onRefresh path as resume and network changes.
      indicator = new ProgressIndicator(swipe, new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          CommentFragment.this.onRefresh();
        }
      });

      LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
      recyclerView = rootView.findViewById(R.id.recycler_view);
      recyclerView.setLayoutManager(layoutManager);

      // Clicks are reported by adapter position, which is the same index the holders use to fetch
      // their comment.
      ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View view) {
          CommentFragment.this.onClickAt(position);
        }
      });

      fastScroller = rootView.findViewById(R.id.fast_scroller);
      fastScroller.setRecyclerView(recyclerView);
      // The listener is kept in a field so that onDestroyView can remove exactly this instance.
      scroller = new RVOnScrollListener(fastScroller);
      recyclerView.addOnScrollListener(scroller);
      return rootView;
	}

	@Override
	public void onCustomColors(@NonNull AndroidColors colors) {
		// fastScroller is only assigned in onCreateView, so the colors go to the scroller of the
		// current view.
		colors.setColor(fastScroller);
	}
	@Override
	public void onDestroy() {
		if (null != indicator) {
			indicator.onDestroy();
			indicator = null;
		}
        // Unregisters both listeners added in onCreate so the application singletons stop calling
        // back into a destroyed fragment.
        TeltetroApplication.getInstance().getCommentHelper().removeCommentListener(commentListener);
        TeltetroApplication.getInstance().getChannelManager().removeListener(mChannelListener);
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
      // Detaches the scroll listener added in onCreateView. The recyclerView field itself is kept.
      recyclerView.removeOnScrollListener(scroller);
    }

    @Override
    public void onFloatingButtonClicked(@NonNull Object tag) {
        final TeltetroApplication<?> application = getSApplication();
        if (application == null) {
            return;
        }
        // Only the "GENERIC" tag opens the post dialog, and it passes null as the second argument.
        // Any other tag is only logged.
        if("GENERIC".equals(tag)) {
            application.popupCommentDialog(getActivity(),null);
        } else {
            Ln.v("Unknwon tag %s not handled.", tag);
        }
    }
    @Override
    public synchronized void onNetworkUpdate(boolean enabled) {
        // The adapter is created asynchronously in onStart, so a network event can arrive before
        // it exists.
        if(commentAdapter == null) {
            Ln.w("Unable to handle network update : null adapter !");
            return;
        }
        // Refreshes only when the adapter's stored flag differs from the current availability. For
        // example, a stored false with the network now available triggers onRefresh, which sets
        // the flag back to true.
        if(commentAdapter.isNetworkEnabled() != isNetworkAvailable()) {
            Ln.i("Network state has changed, forcing refresh");
            onRefresh();
        } else {
            Ln.v("No change on network state.");
        }
    }
    @Override
    public void onPause() {
	    super.onPause();
    }
    @Override
    public void onRefresh() {
        // The network check and flag update run under the same lock as the adapter creation in
        // onStart and onClickAt.
        synchronized (this) {
            if(null != commentAdapter) {
                // With no network, onNetworkEnabled(false) drops the count to zero and shows the
                // single no-network row. No channel request is made.
                if(!isNetworkAvailable()) {
                    Ln.i("Unable to display list : No network available");
                    commentAdapter.onNetworkEnabled(false);
                    return;
                } else {
                    commentAdapter.onNetworkEnabled(true);
                }
            }
        }
        // This also runs when there is no adapter yet. In that case refreshOnChannel returns early
        // when the channels arrive.
        final TeltetroApplication<?> application = getSApplication();
        if (application == null) {
            return;
        }
        Ln.v("Requesting current channel for comments refresh...");
        if(application.getChannelManager() == null) {
            Ln.w("Unable to register channel listener : no manager !");
        } else {
            // The result comes back through ChannelCallback.onChannels.
            application.getChannelManager().getChannels(getContext(), mChannelListener);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start replaces the adapter. A new adapter begins with its network flag off and size
        // zero, so it shows the no-network row until a later onRefresh or onNetworkUpdate sets the
        // flag.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                synchronized (CommentFragment.this) {
                    commentAdapter = new RVCommentAdapter(config);
                    recyclerView.setAdapter(commentAdapter);
                }
            }

            @Override
            public void onConfigError(@NonNull String message) {
                Ln.e("Unable to update comments view : no adapter !");
            }
        });

    }

	@Override
	@UiThread
	public synchronized void refreshOnChannel(final RemoteConfig config, final Channel channel) {
		// Both guards log and skip. The adapter may still be missing, and the fragment may be
		// detached when the asynchronous channel and config callbacks land.
		if (null == commentAdapter) {
			Ln.w("Unable to refresh comments : no adapter");
			return;
		}
		if (null == getContext()) {
			Ln.v("Unable to refresh comments: no context");
			return;
		}
		commentAdapter.refreshOnChannel(getContext(),config,channel);
	}

	@Override
	public void updateFloatingButton(final FloatingButtons buttons, @NonNull final RemoteConfig config) {
        if(null == buttons){
            Ln.w("Unable to update buttons: null value !");
            return;
        }
        final Context context = getContext();
		if(context == null) {
			Ln.w("Unable to update buttons: no context !");
			return;
		}

        // The generic button is shown only when posting is allowed. With PostAll, any non-null
        // authData allows it. With PostAuth, the user must also be authenticated. Any other
        // status, a null status or null authData hides and disables it.
        AuthSchemeFactory.isAccessAllowed(context, config, new IAuthListener2() {
            @Override
            public void accessAllowed(AuthData authData) {
                boolean commentAllowed=config.getCommentStatus()!=null && authData !=null && (CommentsState.PostAll == config.getCommentStatus()
                        ||(CommentsState.PostAuth == config.getCommentStatus()&& authData.isAuthenticated()));
                if (commentAllowed) {
                    buttons.generic.setEnabled(true);
                    buttons.generic.setVisibility(View.VISIBLE);
                    buttons.generic.setImageDrawable(ContextCompat.getDrawable(buttons.generic.getContext(),
                            R.drawable.ic_tab_comments));
                } else {
                    buttons.generic.setEnabled(false);
                    buttons.generic.setVisibility(View.GONE);
                }
                // The video button is hidden whenever access is allowed, whatever the comment
                // status.
                buttons.video.setVisibility(View.GONE);
            }
            @Override
            public void accessDenied(String reason) {
                Ln.w("No authentication: %s", reason);
                // A denied access hides and disables the whole button group, not just the generic
                // button.
                buttons.setVisibility(View.GONE);
                buttons.setEnabled(false);
            }
        });
		
		
	}

    private ProgressIndicator indicator;
    private VerticalRecyclerViewFastScroller fastScroller;
    /**
     * Replaced on every onStart and lazily created in onClickAt. Both assignments and the null
     * checks run under the fragment's monitor.
     */
    private RVCommentAdapter commentAdapter;
    private RecyclerView recyclerView;
    private RVOnScrollListener scroller;

    /**
     * Receives the channel list from the channel manager, both from registration and from each
     * getChannels call in onRefresh.
     */
    class ChannelCallback implements IChannelsCallback {

        @Override
        public void onChannels(final Collection<Channel> channels, final Channel current) {
            // The config is fetched again so that refreshOnChannel gets the current config with
            // the current channel.
            if(current != null) {
                TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
                    @Override
                    public void onConfig(@NonNull RemoteConfig config) {
                        refreshOnChannel(config, current);
                    }

                    @Override
                    public void onConfigError(@NonNull String errorMessage) {
                        DialogHelper.showError(getContext(), "Unable to refresh comments: " + errorMessage);
                    }
                });
            } else if(commentAdapter != null) {
                // With no current channel, the adapter count is reset to zero.
                Ln.w("Unable to display comment : no channel");
                commentAdapter.notifyDataSetChanged();
                commentAdapter.size=0;
            }
        }
        @Override
        public void onError(String message) {
            // Channel errors are only logged, and the list keeps its previous count.
            Ln.w("Unable to refresh comments: %s", message);
        }
    }
}
