/*
 * Base for screens that have a share action and an About item in the toolbar. The share intent is
 * built asynchronously from the remote configuration, while the ShareActionProvider exists only
 * once the options menu is inflated. Both are kept in fields, and associate() joins them from
 * whichever side is ready last: the configuration callback or onPrepareOptionsMenu. Share requests
 * are ignored while the inherited active flag is false.
 */
package com.teltetro.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.teltetro.android.bo.Channel;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

public abstract class AbstractSharableActivity extends TeltetroActivity {

    private Intent sharingIntent;
    private ShareActionProvider actionProvider;
    protected MenuItem shareMenuItem;
    // About toolbar item
    protected MenuItem about;

    /**
     * Pushes the stored intent into the provider only when both exist and the activity is active;
     * otherwise it does nothing and a later call attaches it. This makes the order of menu
     * creation and configuration delivery irrelevant.
     */
    private void associate() {
        if (active && actionProvider != null && sharingIntent != null) {
            actionProvider.setShareIntent(sharingIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_menu, menu);

        // The radio_menu resource must contain menu_about and a menu_action_share item backed by a
        // ShareActionProvider; if either is missing, these lookups return null and the calls below
        // throw.
        about = menu.findItem(R.id.menu_about);
        about.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AboutActivity.show(AbstractSharableActivity.this);
                return true;
            }
        });
        shareMenuItem = menu.findItem(R.id.menu_action_share);
        shareMenuItem.setVisible(true);
        actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
        // The provider keeps its share history in this file, so the ranking of share targets
        // persists across launches.
        actionProvider.setShareHistoryFileName("share_history.xml");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after supportInvalidateOptionsMenu, so an
        // intent built while no provider existed gets attached here.
        associate();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * To set the share provider with a channel
     */
    public void setSharedElement(final Channel channel) {
        if (!active) {
            return;
        }
        // A null channel leaves any previous share intent in place.
        if (channel != null) {
            TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
                @Override
                public void onConfig(RemoteConfig config) {
                    sharingIntent = Sharing.buildChannelIntent(AbstractSharableActivity.this, config, channel);
                    // Before the options menu exists there is no provider yet: associate() sets it later.
                    if (actionProvider != null)
                        actionProvider.setShareIntent(sharingIntent);
                    associate();
                }

                @Override
                public void onConfigError(String cause) {
                    // A configuration failure is only logged; the provider keeps its previous
                    // intent.
                    Ln.w("Unable tot set shared intent: %s", cause);
                }
            });
        }
    }

    /**
     * To set the share provider with an element
     */
    public void setSharedElement(final ProgramElement element) {
        if (!active) {
            return;
        }
        if (element != null) {
            TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
                @Override
                public void onConfig(RemoteConfig config) {
                    // Replaces any earlier intent, so if several requests overlap, the last
                    // configuration callback to arrive decides what is shared.
                    sharingIntent = Sharing.buildShareBroadcastIntent(AbstractSharableActivity.this, config, element);
                    associate();
                }

                @Override
                public void onConfigError(String cause) {
                    // As with channels, a failure only logs and the former intent stays attached.
                    Ln.w("Unable tot set shared intent: %s", cause);
                }
            });
        }
    }

}
