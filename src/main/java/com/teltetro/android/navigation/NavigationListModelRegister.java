/*
 * Drawer row that buildList adds for guests when the config allows registration; clicking it sends
 * the user to registration. Freemium.checkFreemium chooses the path: onFreemium opens the register
 * URL, and onNotFreemium opens RegisterActivity. Both paths use the application's current activity
 * rather than the context passed in.
 */
package com.teltetro.android.navigation;

import android.content.Context;

import com.teltetro.android.R;
import com.teltetro.android.RadioPagerAdapter;
import com.teltetro.android.auth.RegisterActivity;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.freemium.Freemium;
import com.teltetro.android.player.TeltetroApplication;

public class NavigationListModelRegister extends NavigationListModelWithCounter {


    public NavigationListModelRegister(String title) {
        super(R.drawable.ic_action_register_dark, title, RadioPagerAdapter.NONE);
    }

    @Override
    public void onItemClicked(Context context, Navigation navigation) {
        // navigation is only null-checked here and is not otherwise used by the click.
        if (null == navigation) {
            Ln.d("Unable to handle 'register' click : no navigation.");
            return;
        }

        Freemium.checkFreemium(new Freemium.IFreemiumListener() {
            @Override
            public void onFreemium() {
                Freemium.showRegisterUrl(TeltetroApplication.getInstance().getCurrentActivity());
            }

            @Override
            public void onNotFreemium() {
                RegisterActivity.show(TeltetroApplication.getInstance().getCurrentActivity());
            }
        });

    }

}
