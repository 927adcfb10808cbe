/*
 * Decides whether the app may go on as an authenticated user, as an anonymous session, or not at
 * all, based on stored AuthData, the remote config and the DAO's contact and login calls. check()
 * queues callers in a listener set: only the first call starts work, and later callers wait for
 * the same outcome. Outcomes go through onAuthSuccess, which saves the credentials and posts
 * accessAllowed to the queued listeners through the handler, or through onAuthFailure or
 * onFatalAuthFailed, which post accessDenied. Some paths open LoginActivity instead, and its
 * result comes back through onActivityResult. A 509 status maps to MAX_HEARING_REACHED with
 * sign-out, and failure while authentication is mandatory finishes the application.
 */
package com.teltetro.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
import com.teltetro.android.R;
import com.teltetro.android.bo.User;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.Authentication;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.util.Misc;

import java.util.HashSet;
import java.util.Set;

public class LoginContext {

    /**
     * Listener callbacks are posted here, so they run on this handler's thread rather than on the
     * DAO callback's thread.
     */
    private final Handler handler;

    /**
     * Pending listeners; a non-empty set means a check is in flight. Every access is synchronized
     * on the set itself.
     */
    private final Set<IAuthListener2> listeners = new HashSet<>();
    // Statics
    public static final String MAX_HEARING_REACHED = "MAX_HEARING_REACHED";

    public LoginContext(Handler handler) {

        this.handler = handler;
    }

    /**
     * On success the credentials are saved with a fresh contact timestamp. A 509 fails with
     * MAX_HEARING_REACHED and signs out. Any other error opens LoginActivity prefilled with the
     * stored login and leaves listeners pending until onActivityResult. If the screen cannot open,
     * the application finishes.
     */
    private void autoSignin(@NonNull final Context context, @NonNull final AuthData data, @NonNull final RemoteConfig config) {
        Ln.i("Trying to auto signin in with login '%s' and stored password...", data.login);
        DaoFactory.instance().getDao().login(config, data.login, data.password, new VolleyListener<User>() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Ln.i(error.getCause(), "Unable to authenticate: ");
                if(error.networkResponse != null && error.networkResponse.statusCode== 509)
                    onAuthFailure(context, config, LoginContext.MAX_HEARING_REACHED, true);
                else if(! LoginActivity.show( data.login)){
                    Ln.e("Autosignin failed, and unable to start login activity");
                    TeltetroApplication.getInstance().finish();
                }
            }

            @Override
            public void onResponse(final User newUser) {
                onAuthSuccess(context, data.login, data.password, newUser, System.currentTimeMillis());
                AuthSchemeFactory.instance().notifyAuthenticationChanged(context);
            }
        });
    }

    /**
     * When the config has no authentication section, the listener is allowed at once with null
     * data, without being queued.
     */
    public void check(@NonNull final Context context, @NonNull final RemoteConfig config, @NonNull final IAuthListener2 listener) throws IllegalArgumentException{
        final Authentication auth = config.getAuthentication();
        if (auth == null) {
            Ln.w("No auth config: unable to check authentication login config");
            listener.accessAllowed(null);
            return;
        }
        synchronized (listeners) {
            // For example, if a second caller arrives while one check is pending, the size is 1,
            // so it joins the set and returns; both are then answered by the first check's
            // outcome. Being a HashSet, the same listener added twice is notified once.
            if (listeners.size() > 0) {
                Ln.i("Already (%d) request(s) pending", listeners.size());
                listeners.add(listener);
                return;
            } else {
                listeners.add(listener);
            }
        }
        final AuthData data = AuthData.load(context);

        //Test if we need to authenticate
        if (auth.isMandatory()) {
            handleMandatoryPassword(context, data, config);
            return;
        }
        // For a stored authenticated session, a null contact timestamp (as left by init) forces a
        // full login. An outdated session is renewed with contact while the stored user is kept.
        // Otherwise it succeeds with a null time, so the stored timestamp and age stay as they
        // were.
        if (data.isAuthenticated()) {
            if (data.contactTimestamp == null)
                autoSignin(context, data, config);
            else if (data.isOutdated()) {
                Ln.d("Age of authenticated (userId=%d) session  is %dms (>%dms), refreshing...",
                        data.getUserId(), data.getAge(), 600000L);
                contact(context, config, data.login, data.password, data.user);
            } else {
                onAuthSuccess(context, data.login, data.password, data.user, null);
            }
            return;
        }

        // An empty login or password is treated as an anonymous session: it is refreshed through
        // contact with no password or user only when outdated.
        if(Misc.isEmpty(data.password)|| Misc.isEmpty(data.login)){
            // Anonymous user
            if(data.isOutdated()) {
                Ln.d("Age of anonymous session is %dms (>%dms), refreshing...", data.getAge(), 600000L);
                contact(context, config, data.login, null, null);
            } else{
                Ln.v("Age of session is %dms (<%dms), no refresh needed...", data.getAge(), 600000L);
                onAuthSuccess(context, data.login, data.password, data.user, null);
            }
        } else{
            // Both credentials are stored but the session is not authenticated, so reachability is
            // checked with contact before logging in. A contact error keeps the credentials
            // (signOut false).
            DaoFactory.instance().getDao().contact(config, new VolleyListener<String>() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    onAuthFailure(context, config, error.getLocalizedMessage(), false);
                }

                @Override
                public void onResponse(final String response) {
                    autoSignin(context, data, config);
                }
            });
        }
    }

    /**
     * Posts accessDenied to each pending listener, then empties the set so the next check starts
     * new work. The callbacks run later on the handler, after the set is already cleared.
     */
    private void clearListeners(@NonNull final String message) {
        synchronized (listeners) {
            for (final IAuthListener2 l : listeners) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        l.accessDenied(message);
                    }
                });
            }
            listeners.clear();
        }
    }
    /**
     * Contact remote to get session
     *
     * @param context context
     * @param config  config
     */
    private void contact(@NonNull final Context context, @NonNull final RemoteConfig config, final String login, final String password, final User currentUser) {
        Ln.i("Contacting hyperplayer to establish session...");
        DaoFactory.instance().getDao().contact(config, new VolleyListener<String>() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // A 509 status signs out with MAX_HEARING_REACHED; any other error keeps the
                // stored credentials for the next check.
                if(error.networkResponse != null && error.networkResponse.statusCode== 509)
                    onAuthFailure(context, config, LoginContext.MAX_HEARING_REACHED, true);
                else
                    onAuthFailure(context, config, error.getMessage(), false);
            }

            @Override
            public void onResponse(final String response) {
                // Stores the login, password and user it was given, unchanged, with the new
                // contact time, which resets the session age.
                onAuthSuccess(context, login, password, currentUser, System.currentTimeMillis());
            }
        });
    }

    /**
     * Missing credentials open LoginActivity and leave listeners pending for onActivityResult;
     * only a failed launch fails now, with sign-out. A missing user or an outdated session
     * triggers a full login, and anything else succeeds from stored data.
     */
    private void handleMandatoryPassword(@NonNull final Context context, @NonNull final AuthData data, @NonNull final RemoteConfig config) {
        Ln.d("Authentication is mandatory !");
        if (Misc.isEmpty(data.login) || Misc.isEmpty(data.password)) {
            Ln.i("Login or password is unknown. Showing login activity...");
            if(! LoginActivity.show( data.login)){
                Ln.e("Autosignin failed, and unable to start login activity");
                onAuthFailure(context, config, "no activity", true);
            }
            // Login activity will result later ; we do nothing for now
        } else if (data.user == null || data.isOutdated()) { // Retrieve user data on first use
            autoSignin(context, data, config);
        } else{
            onAuthSuccess(context, data.login, data.password, data.user, null);
        }
    }
    /**
     * Clearing contactTimestamp makes the next check of an authenticated session run autoSignin
     * instead of trusting the stored session.
     */
    public void init(@NonNull final Context context){
        final AuthData data = AuthData.load(context);
        data.contactTimestamp = null;
        data.saveOrUpdate(context);
    }
    /**
     * A LOGIN_CANCELED result fails fatally when authentication is mandatory, otherwise it fails
     * with sign-out. Any other code without data fails too. Any other code with data is read as
     * the login, password and User extras and stored with a fresh timestamp.
     */
    public void onActivityResult(@NonNull final Context context, int resultCode, Intent data) {
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull final RemoteConfig config) {
                if(LoginActivity.LOGIN_CANCELED == resultCode) {
                    if (RemoteConfig.isMandatory(config)) onFatalAuthFailed(context, "Authentication is mandatory");
                    else onAuthFailure(TeltetroApplication.getInstance(), config, "Authentication canceled", true);
                    return;
                }
                if (data == null) {
                    onAuthFailure(TeltetroApplication.getInstance(), config, "No authentication result", true);
                    return;
                }
                final String login = data.getStringExtra(LoginActivity.LOGIN_SUCCESS_LOGIN);
                final String password = data.getStringExtra(LoginActivity.LOGIN_SUCCESS_PASSWORD);
                final User user = (User) data
                        .getSerializableExtra(LoginActivity.LOGIN_SUCCESS_USER);
                onAuthSuccess(TeltetroApplication.getInstance(), login, password, user, System.currentTimeMillis());
                AuthSchemeFactory.instance().notifyAuthenticationChanged(context);
            }

            @Override
            public void onConfigError(@NonNull final String message) {
                Ln.w("Unable to log in: no config ! (%s)", message);
                // Builds a RemoteConfig from the app_url string so onAuthFailure has a config to
                // notify with and to test for mandatory authentication.
                final RemoteConfig config = new RemoteConfig(context.getString(R.string.app_url));
                onAuthFailure(TeltetroApplication.getInstance(), config, message, true);
            }
        });
    }
    /**
     * @param signOut false when the session could not be reached (network or server error): the
     *                stored credentials then stay for the next check.
     */
    private void onAuthFailure(@NonNull final Context context, @NonNull final RemoteConfig config, final String reason, final boolean signOut) {
        Ln.i("Authentication failure...");
        if (signOut)
            signOut(context);
        Ln.i("Authentication failed : %s", reason);
        // Listeners are denied and the auth change is announced before the mandatory check, so
        // they hear about the failure before the application finishes.
        clearListeners(reason);
        AuthSchemeFactory.instance().notifyAuthenticationChanged(context, config, false);
        if (config.getAuthentication()!=null && config.getAuthentication().isMandatory()) {
            Ln.e("Authentication failed ('%s') but is mandatory ! Exiting...", reason);
            TeltetroApplication.getInstance().finish();
        } 
    }

    /**
     * Overwrites the stored login, password and user, even with nulls. The timestamp changes only
     * when time is non-null, so reusing a cached session keeps its original age. Each listener
     * receives the same saved AuthData instance.
     */
    private void onAuthSuccess(@NonNull final Context context, final String login, final String password, final User user, final Long time) {
        final AuthData current = AuthData.load(context);
        current.password = password;
        current.login = login;
        current.user = user;
        if(time!= null)
            current.contactTimestamp = time;
        current.saveOrUpdate(context);

        if (user != null) {
            Ln.i("%s has successfully signed.", user);
        } else{
            Ln.i("Anonymously signed in");
        }
        // We call listeners
        synchronized (listeners) {
            final int size = listeners.size();
            for(final IAuthListener2 l : listeners){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.accessAllowed(current);
                    }
                });
            }
            listeners.clear();
            Ln.v("%d pending listener(s) have been notified", size);
        }
    }

    /**
     * Unlike onAuthFailure, this keeps the stored credentials and sends no authentication-change
     * notice. It denies pending listeners and finishes the application, starting from the given
     * activity or, for a non-activity context, the current one.
     */
    private void onFatalAuthFailed(@NonNull final Context context, @NonNull final String reason){
        clearListeners(reason);
        // The activity given the result leaves: the current one is still the finishing login screen.
        TeltetroApplication.getInstance().finish(context instanceof Activity ? (Activity) context : TeltetroApplication.getInstance().getCurrentActivity());
    }

    /**
     * Clears every stored credential and session value through AuthData.reset.
     */
    public void signOut(@NonNull final Context context) {
        AuthData.reset(context);
    }

}
