/*
 * Loads the ProgramElement behind one list row and hands it to the row's BroadcastItemDataHolder.
 * execute fetches the remote config, then, under the updater's lock, cancels any running request,
 * records the ID and starts a new load; both success and failure end in acceptUpdates. As an
 * authentication listener it repeats the load for the last ID whenever the login state changes,
 * posting to its handler first. broadcastId and task are the state shared between these paths.
 */
package com.teltetro.android.ui.list;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.android.volley.VolleyError;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthenticationChangeListener;
import com.teltetro.android.auth.CancelableAuthListener;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;

class ItemUpdater  implements AuthenticationChangeListener {
    /**
     * Bound to the thread that built the row; auth callbacks are brought back to it before calling
     * execute.
     */
    protected final Handler handler;
    /**
     * Last ID a load was started for; it stays 0 until the first config arrives, which keeps auth
     * changes from reloading a row that never loaded.
     */
    protected long broadcastId;
    private CancelableAuthListener task;
    private final BroadcastItemDataHolder holder;

    ItemUpdater(BroadcastItemDataHolder pHolder) {
        handler = new Handler();
        holder = pHolder;
    }

    /**
     * Cancel task if any is already being processed.
     */
    protected synchronized void cancel() {
        if (null != task) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Start task with given authentication state
     *
     * @param pCtx associated context for description refresh
     * @param pBroadcastId  broadcast ID to provide to refresh.
     * @param pAuthOk, true is we are authenticated
     */
    @UiThread
    public void execute(final Context pCtx, final Long pBroadcastId, final boolean pAuthOk) {
        // Null, zero and negative IDs are rejected; an ID of 0, for example, logs a warning and
        // leaves the row in its loading state.
        if(null == pBroadcastId || pBroadcastId <= 0) {
            Ln.w("Wrong broadcast (" + pBroadcastId + ") id brovided, unable to refresh :");
            return; // Nothing to do, invalid broadcast ID
        }
        if(null == pCtx) {
            Ln.w("Unable to update broadcast %d: Null context provided !" );
            return;
        }
        // The ID and the task are set only inside the config callback, so nothing is recorded if
        // the config never arrives.
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull final RemoteConfig pConfig) {
                // Taking the updater's lock makes this cancel-and-replace atomic with the
                // synchronized cancel() called from update, so at most one task is kept.
                synchronized (ItemUpdater.this) {
                    // Cancel any pending job
                    cancel();
                    // Launch a new one
                    broadcastId = pBroadcastId;
                    task = DaoFactory.instance().getDao().loadProgramElement(pCtx, pConfig, pBroadcastId, new VolleyListener<ProgramElement>() {
                        @Override
                        public void onErrorResponse(VolleyError pError) {
                            Ln.e(pError.getCause(), "Error updating item " + String.valueOf(pBroadcastId) + " on list: " + pError.getMessage());
                            // A failed load still reaches the row, as null, so the row shows the
                            // error texts instead of staying blank.
                            holder.acceptUpdates(pConfig, pCtx, null);
                        }

                        @Override
                        public void onResponse(ProgramElement pResp) {
                            holder.acceptUpdates(pConfig, pCtx, pResp);
                        }
                    });
                }
            }

            @Override
            public void onConfigError(@NonNull String error) {
                // Do nothing
            }
        });
    }

    // USER AUTH changeset management
    @Override
    public void onAuthenticationChange(@NonNull final RemoteConfig pConfig, AuthData pAuthData, final boolean pVal) {
        // 0 means no load was ever started for this row.
        if(broadcastId <= 0)
            return; // Not yet loaded !
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the callback carries no row context;
                // pVal is passed on as the auth flag.
                execute(TeltetroApplication.getInstance(), broadcastId, pVal);
            }
        });
    }
}
