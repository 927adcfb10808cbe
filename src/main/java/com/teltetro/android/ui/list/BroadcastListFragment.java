/*
 * List tab of future broadcasts. requestIds fetches the program IDs without authentication, and
 * the adapter built here renders them. The adapter's listener turns row taps into broadcast detail
 * screens or error dialogs. The adapter follows color changes through onCustomColors, and follows
 * podcast listen status only between onStart and onStop.
 */
package com.teltetro.android.ui.list;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.android.volley.Request;
import com.teltetro.android.BroadcastActivity;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.R;
import com.teltetro.android.bo.IdList;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.player.LocalPodcastInfo;
import com.teltetro.android.util.AndroidColors;

public class BroadcastListFragment extends AbstractListFragment<BroadcastListViewAdapter> {

    /**
     * Play taps are not used on this list and return false; display taps open the detail screen
     * only for public elements.
     */
    private final BroadcastListViewAdapter adapter = new BroadcastListViewAdapter(new ListItemEventListener() {
        @Override
        public boolean onPlayClicked(ProgramElement pPe) {
            return false; // Ignore
        }

        @Override
        @UiThread
        public boolean onDisplayClicked(ProgramElement pElement) {
            // true is returned only when a detail screen was opened; null and private elements
            // each get an error dialog instead.
            if (null == pElement) {
                DialogHelper.showError(getActivity(), R.string.err_show_broadcast);
            } else {
                if(!pElement.isPrivate()) {
                    BroadcastActivity.showBroadcastDetail(getActivity(), pElement);
                    return true;
                } else {
                    DialogHelper.showError(getActivity(), R.string.broadcast_not_available);
                }
            }
            return false;
        }
    });

    public BroadcastListFragment() {
        // Passes this list's label, empty-list text, filter menu and item, and tab icon and title
        // to the base fragment.
        super("Broadcast List", R.string.no_future_program, R.menu.menu_broadcast_list, R.id.menu_broadcast_list_filter, 1, R.drawable.ic_tab_program, R.string.tab_programs);
    }


    @NonNull
    @Override
    protected final BroadcastListViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onCustomColors(@NonNull AndroidColors pColors) {
        super.onCustomColors(pColors);
        adapter.onCustomColors(pColors);
    }

    @UiThread
    @Override
    public void onError(String pMsg) {
        // Every loading error shows the same broadcast error dialog, and pMsg is not displayed.
        DialogHelper.showError(getActivity(), R.string.err_show_broadcast);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so listened markers refresh only while the
        // fragment is started and the shared LocalPodcastInfo does not hold the adapter
        // afterwards.
        LocalPodcastInfo.instance().addPodcastStatusChangeListener(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalPodcastInfo.instance().removePodcastStatusChangeListener(adapter);
    }

    @Override
    public Request<?> requestIds(RemoteConfig pConfig, long catId, String pTouch, VolleyListener<IdList> pListener) {
        // A new IdList is handed in for each request.
        return DaoFactory.instance().getDao().getFutureProgramIdsNoAuth(pConfig, new IdList(), catId, pTouch, 200L, pListener);
    }
}
