/*
 * Podcast list tab. It uses the same base list as the broadcast tab, but requestIds fetches
 * previous program IDs, and the adapter's listener turns row taps into podcast detail screens or
 * playback. Null elements show a podcast error, and private ones show the not-available dialog.
 * Playback is started from a TeltetroAsyncTask's doInBackground, which asks the application to
 * play the element with its podcast duration and broadcast title.
 */
package com.teltetro.android.ui.list;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.android.volley.Request;
import com.teltetro.android.DialogHelper;
import com.teltetro.android.PodcastActivity;
import com.teltetro.android.R;
import com.teltetro.android.bo.IdList;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.TeltetroAsyncTask;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.util.AndroidColors;

public class PodcastListFragment extends AbstractListFragment<PodcastListViewAdapter> {

    private final PodcastListViewAdapter adapter = new PodcastListViewAdapter(new ListItemEventListener() {
        @Override
        @UiThread
        public boolean onPlayClicked(ProgramElement pElement) {
            // Returns true only when playback was started.
            if (null == pElement) {
                DialogHelper.showError(getActivity(), R.string.err_show_podcast);
            } else  if(!pElement.isPrivate()) {
                startMediaPlayback(pElement);
                return true;
            } else {
                DialogHelper.showError(getActivity(), R.string.broadcast_not_available);
            }
            return false;
        }

        @Override
        @UiThread
        public boolean onDisplayClicked(ProgramElement pElement) {
            // Same checks as onPlayClicked, but a public element opens the podcast detail screen.
            if (null == pElement) {
                DialogHelper.showError(getActivity(), R.string.err_show_podcast);
            } else  if(!pElement.isPrivate()) {
                PodcastActivity.showPodcastDetail(getActivity(), pElement);
                return true;
            } else {
                DialogHelper.showError(getActivity(), R.string.broadcast_not_available);
            }
            return false;
        }
    });

    public PodcastListFragment() {
        // Passes this list's label, empty-list text, filter menu and item, and tab icon and title
        // to the base fragment.
        super("Podcast list", R.string.no_past_program, R.menu.menu_podcast_list, R.id.menu_podcast_list_filter, 2, R.drawable.ic_tab_podcasts, R.string.tab_podcasts);
    }

    @NonNull
    @Override
    protected PodcastListViewAdapter getAdapter() {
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
        // Every error fetching the list shows the podcasts error dialog, and pMsg is not
        // displayed.
        DialogHelper.showError(getActivity(), R.string.err_retrieve_podcasts);
    }

    @Override
    public Request<?> requestIds(RemoteConfig pConfig, long catId, String pTouch, VolleyListener<IdList> pListener) {
        // Same request shape as the broadcast tab, but for previous programs.
        return DaoFactory.instance().getDao().getPreviousProgramIdsNoAuth(pConfig, new IdList(), catId, pTouch, 200L, pListener);
    }

    protected void startMediaPlayback(final ProgramElement pPe) {
        new TeltetroAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The check skips the logging call and its argument boxing when verbose logging is
                // off.
                if (Ln.isVerboseEnabled())
                    Ln.v("Starting media bId=%d, pId=%d playback...", pPe.getBroadcastId(), pPe.getPodcastId());
                // getSApplication comes from the base fragment; the call runs inside
                // doInBackground rather than in the tap handler.
                PodcastListFragment.this.getSApplication().startMediaPlayback(pPe, pPe.getPodcastDuration(), pPe.getBroadcastTitle());
                return null;
            }
        }.execute();
    }
}
