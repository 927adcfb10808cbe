/*
 * Drawer row that buildList adds only when a user is signed in; clicking it signs out by resetting
 * the authentication scheme for the given context.
 */
package com.teltetro.android.navigation;

import android.content.Context;

import com.teltetro.android.R;
import com.teltetro.android.RadioPagerAdapter;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.dao.util.Ln;

public class NavigationListModelDisconnect extends NavigationListModelWithCounter {

    /**
     * No pager position is given.
     */
    public NavigationListModelDisconnect(String title) {
        super(R.drawable.ic_action_logout, title, RadioPagerAdapter.NONE);
    }

    @Override
    public void onItemClicked(Context context, Navigation navigation) {
        if (null == navigation) {
            Ln.d("Unable to handle 'disconnect' click : no navigation.");
            return;
        }

        Ln.v("Disconnecting...");
        // The row does not touch the drawer itself; the reset is its only action.
        AuthSchemeFactory.instance().reset(context);
    }

}
