/*
 * Drives the main screen's navigation: a ViewPager with its tabs, the drawer list, the action bar
 * title and the floating buttons. The constructor wires all views from the activity and registers
 * as a player-service listener, and onDestroy undoes both registrations. Authentication changes,
 * channel callbacks and onRefresh all lead to performRefresh. That method waits for the remote
 * config, then rebuilds the drawer rows into a new adapter, refreshes the pager and replays
 * onPageSelected, but only when the user, the selected channel or the channel collection has
 * changed. Page selection also waits for the config before it records the index and updates the
 * floating buttons and title.
 */
package com.teltetro.android.navigation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltetro.android.AbstractRadioActivity;
import com.teltetro.android.R;
import com.teltetro.android.RadioPagerAdapter;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthenticationChangeListener;
import com.teltetro.android.auth.RegisterActivity;
import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.User;
import com.teltetro.android.channels.AbstractStubbornChannelListener;
import com.teltetro.android.channels.IChannelsCallback;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.BasePlayerServiceListener;
import com.teltetro.android.player.Listeners;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.IColorSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

public class Navigation extends BasePlayerServiceListener implements
        AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener,
        AuthenticationChangeListener, IChannelsCallback, IColorSupport {


    private final AbstractRadioActivity activity;
    /**
     * Guards mListAdapter and the stored user and channel fields, so a drawer click never sees an
     * adapter that performRefresh is halfway through replacing.
     */
    private final Object adapterLock = new Object();
    /* ------------------------------------------------------ */
    /* Attributes - Adapters                                  */
    /* ------------------------------------------------------ */
    protected final RadioPagerAdapter mPagerAdapter;
    private final ViewPager mViewPager;
    /* ------------------------------------------------------ */
    /* Attributes - Navigation                                */
    /* ------------------------------------------------------ */
    private final TabLayout layout;
    /**
     * Channel rows from the last non-empty buildList, kept so onCustomColors can recolor them
     * later.
     */
    private final HashSet<NavigationListChannelModel> channelModels = new HashSet<>();
    private final NavigationListUserModel userModel;
    private final NavigationListModelDisconnect disconnectModel;
    private final NavigationListModelRegister registerModel;
    private final NavigationTopModel drawerHeader = new NavigationTopModel("Header");
    private final DrawerLayout mDrawerLayout;
    private final ListView mDrawerList;
    private final ActionBarDrawerToggle mDrawerToggle;
    /**
     * Index of the page last confirmed by onPageSelected's config callback. It stays NONE until
     * then and is read by FloatingButtons and updateTitle.
     */
    protected int selectedFragmentIndex = RadioPagerAdapter.NONE;
    /**
     * Replaced rather than updated on each rebuild, and null until the first refresh passes the
     * change check, so every reader checks for null.
     */
    private NavigationListAdapter mListAdapter;
    @Nullable
    private User currentUser;
    @Nullable
    private Channel currentChannel = null;
    /**
     * Holds a LinkedList copy of the given collection, so later changes to the caller's collection
     * don't affect change detection.
     */
    private Collection<Channel> currentChannels;
    private FloatingButtons buttons;


    /* ------------------------------------------------------ */
    /* Constructor - Listener                                 */
    /* ------------------------------------------------------ */
    @UiThread
    public Navigation(AbstractRadioActivity activity) {

        // Store activity
        this.activity = activity;

        mPagerAdapter = new RadioPagerAdapter(activity.getSupportFragmentManager());

        // Retrieves the ViewPager
        mViewPager = activity.findViewById(R.id.pager);

        // ViewPager item
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        // Keeps up to five pages on each side of the current one alive, so their fragments survive
        // swiping.
        mViewPager.setOffscreenPageLimit(5);

        layout = activity.findViewById(R.id.sliding_tabs);
        layout.setupWithViewPager(mViewPager);


        /* ------------------------------------------------------ */
        /* HAMBURGER                                              */
        /* ------------------------------------------------------ */

        // User model.
        userModel = new NavigationListUserModel();
        disconnectModel = new NavigationListModelDisconnect(activity.getResources().getString(R.string.login_password_sign_out));
        registerModel = new NavigationListModelRegister(activity.getResources().getString(R.string.login_password_register));

        // Retrieves drawer layout.
        mDrawerLayout = activity.findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Retrieves ListView.
        mDrawerList = activity.findViewById(R.id.left_drawer);
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setOnItemClickListener(this);

        // The two string resources serve only as the open and close descriptions. Each settled
        // state invalidates the options menu so onPrepareOptionsMenu can hide menu_about while the
        // drawer is open.
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, android.R.string.ok, android.R.string.cancel) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                Navigation.this.activity.supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                Navigation.this.activity.supportInvalidateOptionsMenu();
            }
        };


        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Sync the toggle state once the layout has been posted.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Creating buttons
        buttons = new FloatingButtons(this);

        // Listen to listener service player to update channels.
        Listeners.instance().addPlayerServiceListener(this);
    }

    /**
     * Null-tolerant equality: two nulls are equal, a single null is not, and otherwise
     * Object.equals decides.
     */
    private static boolean equals(Object item, Object o) {
        if (null == item) {
            return (null == o);
        }

        if (null == o) {
            return false;
        }

        return (item.equals(o));
    }

    /**
     * Order-insensitive comparison: the sizes must match and each side must contain every element
     * of the other. For example, [A,B] equals [B,A], and [A,A,B] also equals [A,B,B], because only
     * size and membership are checked.
     */
    private static <T> boolean equals(Collection<T> c, Collection<T> c2) {
        if (null == c) {
            return (null == c2);
        }

        if (c.size() != c2.size()) {
            return false;
        }

        for (T item : c) {
            if (!c2.contains(item)) {
                return false;
            }
        }

        for (T item : c2) {
            if (!c.contains(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the drawer rows in display order: the header, the user row, then either disconnect
     * (when a user is signed in) or register (when the config allows registration). After that
     * come a Channels section header and one row per channel. Channel rows are created fresh each
     * time, colored from the config's customization and marked selected when their id matches
     * currentChannel, so currentChannel must be non-null before this runs.
     */
    private ArrayList<AbstractNavigationListModel> buildList(@NonNull RemoteConfig config, @Nullable User user, @Nullable Collection<Channel> channels) {
        ArrayList<AbstractNavigationListModel> values = new ArrayList<>();
        drawerHeader.setTitle(config.getRadio().getName());
        values.add(drawerHeader);

        // User section.
        values.add(userModel);

        /*
         * Disconnection button if needed. Register if OK for guest.
         */
        if (null != user) {
            values.add(disconnectModel);
        } else if (RegisterActivity.isRegistrationAllowed(config)) {
            values.add(registerModel);
        }

        AndroidColors colors = new AndroidColors(activity, config.getCustomization());

        // A null or empty collection leaves channelModels holding the previous rows, which
        // onCustomColors still recolors.
        if (null != channels && channels.size() >= 1) {
            channelModels.clear();
            values.add(new NavigationListModelHeader(activity.getString(R.string.channels)));

            for (Channel c : channels) {
                NavigationListChannelModel model = new NavigationListChannelModel(c.getName(), c);
                model.onCustomColors(colors);
                model.updateSelected(currentChannel.getChannelId());
                channelModels.add(model); // Save for later
                values.add(model);
            }
        }

        return values;
    }

    public AbstractRadioActivity getActivity() {
        return activity;
    }

    /* ------------------------------------------------------ */
    /* Inheritence - AuthenticationChangeListener             */
    /* ------------------------------------------------------ */

    @Override
    public void onAuthenticationChange(RemoteConfig config, @Nullable AuthData data, boolean authenticated) {
        // Keeps the stored channels and selection and swaps only the user, which becomes null when
        // there is no auth data. Before any channel refresh the stored channels are null, so
        // performRefresh returns without doing anything.
        performRefresh(config, data == null ? null : data.user, currentChannels, currentChannel);
    }

    /* ------------------------------------------------------ */
    /* Inheritence - IChannelsCallback                        */
    /* ------------------------------------------------------ */
    @Override
    public void onChannels(Collection<Channel> channels, Channel current) {
        // Refresh.
        performRefresh(currentUser, channels, current);
    }

    /**
     * Pushes a new color set to the tab background, the floating buttons, the four fixed rows and
     * the channel rows kept from the last build, then redraws the list if an adapter exists. Rows
     * built later by buildList take their colors from the config's customization instead.
     */
    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        Ln.d("Updating colors...");

        if (null != layout) {
            layout.setBackgroundColor(colors.primary);
            if (colors.isUseWhite()) {

            } else {

            }
        }

        buttons.setColors(colors);
        colors.onCustomColors(new AbstractNavigationListModel[]{disconnectModel, registerModel, userModel, drawerHeader});
        colors.onCustomColors(channelModels);

        if (null != mListAdapter) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Destroys the configuration.
     * <p>
     *     This method should be called in the parent {@link android.app.Activity#onDestroy()} method.
     * </p>
     */
    public void onDestroy() {
        // Undoes the constructor's page and player listener registrations, so this object stops
        // receiving callbacks once the activity is gone.
        mViewPager.removeOnPageChangeListener(this);
        Listeners.instance().removePlayerServiceListener(this);

        // Remove drawer listener.
        mDrawerLayout.removeDrawerListener(mDrawerToggle);
    }

    /* ------------------------------------------------------ */
    /* Inheritence - HOME Pressed                             */
    /* ------------------------------------------------------ */
    public void onHomePressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    @UiThread
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The drawer closes on every click, even when no model ends up handling it.
        mDrawerLayout.closeDrawer(mDrawerList);

        // Holding the lock means performRefresh cannot swap the adapter between the row lookup and
        // the model's click handling.
        synchronized (adapterLock) {
            if (null == mListAdapter) {
                Ln.w("Unable to handle navigationBar click : no adapter.");
                return;
            }

            AbstractNavigationListModel model = mListAdapter.getItem(position);
            if (null == model) {
                Ln.w("Unable to handle navigationBar click : no navigation model at position %d", position);
                return;
            }

            // Each row model decides what a click does; rows that don't override onItemClicked
            // only reach the base Ln.v call.
            model.onItemClicked(getActivity(), this);
        }
    }

    /* ------------------------------------------------------ */
    /* Inheritence - ViewPager.OnPageChangeListener           */
    /* ------------------------------------------------------ */
    public void onPageScrollStateChanged(int state) {
        // Nope
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nope
    }

    @UiThread
    @Override
    public void onPageSelected(final int position) {
        if(null == mPagerAdapter) return;

        // Retrieves config asynchronously
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                selectedFragmentIndex = position;

                // Updates floating button
                mPagerAdapter.updateFloatingButton(selectedFragmentIndex, buttons, config);

                // Updates title.
                updateTitle();

                if(null != mListAdapter) {
                    mListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onConfigError(@NonNull String message) {
                Ln.w("Unable to handle page change: %s", message);
            }
        });
    }

    public void onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        menu.findItem(R.id.menu_about).setVisible(!drawerOpen);
    }

    /* ------------------------------------------------------ */
    /* Refresh UI                                             */
    /* ------------------------------------------------------ */
    @UiThread
    public void onRefresh() {

        // Every link of the chain is checked. When any link is missing, the refresh is abandoned
        // with a warning rather than retried.
        if (null != this.getActivity() && null != this.getActivity().getSApplication() && null != this.getActivity().getSApplication().getChannelManager()) {
            // retry is overridden to run onRefresh again from the top, which re-checks the channel
            // manager. onError defers to the parent after the warning.
            activity.getSApplication().getChannelManager().getChannels(activity, new AbstractStubbornChannelListener() {
                @Override
                public void onChannels(Collection<Channel> channels, Channel channel) {
                    // The user is read fresh from the stored auth data rather than taken from
                    // currentUser.
                    performRefresh(AuthData.getUser(activity), channels, channel);
                }

                @Override
                public void onError(String errorMessage) {
                    Ln.w("Error refreshing hamburger navigation: %s. Retrying...", errorMessage);
                    super.onError(errorMessage);
                }

                @Override
                public void retry() {
                    onRefresh();
                }
            });
        } else {
            Ln.w("Unable to refresh : unable to get channel manager.");
        }
    }

    /**
     * Performs à refresh of the hamburger if nedded with new user and channels given.
     *
     * @param newUser               the new user given.
     * @param newChannels           the new channels given.
     * @param currentSelectedChannel the channel selected.
     */
    private void performRefresh(@Nullable final User newUser, @Nullable final Collection<Channel> newChannels, @Nullable final Channel currentSelectedChannel) {
        // The config arrives asynchronously; on a config error this refresh is dropped, not
        // retried.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                performRefresh(config, newUser, newChannels, currentSelectedChannel);
            }

            @Override
            public void onConfigError(@NonNull String message) {
                Ln.e("Unable to refresh hamburger: %s", message);
            }
        });
    }

    /**
     * Performs a refresh of the hamburger if needed with new user and channels given.
     * @param config current configuration
     * @param newUser               the new user given.
     * @param newChannels           the new channels given.
     * @param currentSelectedChannel the channel selected.
     */
    private void performRefresh(@NonNull RemoteConfig config, @Nullable final User newUser, @Nullable final Collection<Channel> newChannels, @Nullable final Channel currentSelectedChannel) {
        // Nothing happens until both a channel collection and a selected channel are known, and
        // that includes the comment-visibility update below.
        if (null == newChannels || null == currentSelectedChannel) {
            return;
        }

        // Comment management.
        if(config.getCommentStatus() != null) {
            switch (config.getCommentStatus()) {
                case Off:
                    mPagerAdapter.setCommentVisible(false);
                    break;
                default:
                    mPagerAdapter.setCommentVisible(true);
            }
        }

        // Skip.
        if (equals(currentUser, newUser)
                && equals(currentChannel, currentSelectedChannel)
                && equals(currentChannels, newChannels)) {
            // Skips the rebuild when the user, the selected channel and the channel collection all
            // match the stored values, using each type's equals; channel collections are compared
            // without regard to order.
            Ln.v("Refreshed skipped : no change");
            return;
        }

        synchronized (adapterLock) {
            // Store new values.
            this.currentChannel = currentSelectedChannel;
            this.currentChannels = new LinkedList<>(newChannels);
            this.currentUser = newUser;

            // background.
            Ln.v("Refreshing Navigation with %s - %s", currentUser, currentChannel);

            // Runs after the new channel is stored, because the action bar title is taken from
            // currentChannel.
            updateTitle();
            drawerHeader.updateLogo(currentChannel);

            // User.
            userModel.setUser(activity, currentUser);
            // The stored values are set first because buildList marks the selected channel row
            // from currentChannel.
            ArrayList<AbstractNavigationListModel> rows = this.buildList(config, newUser, newChannels);

            // Updating models.
            mListAdapter = new NavigationListAdapter(activity, rows);
            // A new adapter is installed on every rebuild instead of changing the old one's rows,
            // and the swap happens under the same lock that onItemClick holds.
            mDrawerList.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();

            // Pager adapter
            if (null != mPagerAdapter) {
                // The pager receives the new channel before being told its data changed.
                mPagerAdapter.onRefresh(currentChannel);
                mPagerAdapter.notifyDataSetChanged();
            }

            // Simulate onPageSelected.
            onPageSelected(mViewPager.getCurrentItem());
        }
    }

    /**
     * Selects the pager item.
     *
     * @param pos the pager item position.
     */
    public void setPagerPosition(int pos) {
        // NONE means "no page", so the current page is left as it is.
        if (RadioPagerAdapter.NONE == pos) return;
        mViewPager.setCurrentItem(pos);
    }

    /**
     * Updates the UI title according to the current channel and current fragment.
     */
    @UiThread
    private void updateTitle() {
        // The subtitle is the selected page's title. The main title is the current channel's name,
        // or the app name while no channel is known. Before the first page callback, the index is
        // NONE.
        String title = mPagerAdapter.getPageTitleAsText(activity, selectedFragmentIndex);

        ActionBar bar = activity.getSupportActionBar();
        if (null == bar) {
            return;
        }

        if (null != currentChannel) {
            bar.setTitle(currentChannel.getName());
        } else {
            bar.setTitle(R.string.app_name);
        }

        bar.setSubtitle(title);
    }

}
