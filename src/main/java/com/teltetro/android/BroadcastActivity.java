/*
 * Detail screen for one program element (a broadcast), opened with the element serialized in the
 * intent extras. onCreate wires the element layout, a swipe-to-refresh progress indicator, an
 * embedded player, and a floating button that opens a subscription dialog. While resumed, the
 * screen listens for authentication changes; a successful authentication reloads the element
 * through the DAO, and updateGui pushes it into the toolbar title, the element layout and the
 * share intent. Subclasses can supply their own screen name and layout, provided that layout has
 * the same view ids.
 */
package com.teltetro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.AuthSchemeFactory;
import com.teltetro.android.auth.AuthenticationChangeListener;
import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.config.IConfigReceiver;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.android.ui.dialog.ElementSubscriptionDialog;
import com.teltetro.android.ui.element.AbstractElementLayout;
import com.teltetro.android.ui.playback.Player;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.ConfigSupport;

public class BroadcastActivity extends AbstractSharableActivity implements AuthenticationChangeListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Intent extra key under which showBroadcastDetail stores the element and onCreate reads it
     * back.
     */
    protected static final String ELEMENT = "ELEMENT";
    // About toolbar item
    protected MenuItem about;
    protected ProgramElement element;
    protected AbstractElementLayout elementFragment;

    protected FloatingActionButton button;
    private ProgressIndicator indicator = null;

    /**
     * Name reported to the tracker on every resume.
     */
    private final String screenName;

    private Player player;

    private final int layoutId;

    /**
     * Android creates activities through the no-argument constructor below; this constructor lets
     * subclasses pass their own screen name and layout.
     */
    public BroadcastActivity(String pScreenName, @LayoutRes int pLayoutId) {
        this.layoutId = pLayoutId;
        this.screenName = pScreenName;
    }

    public BroadcastActivity() {
        this("Broadcast activity", R.layout.broadcast_activity);
    }

    /**
     * The element travels as a Serializable extra, and onCreate casts it back to ProgramElement.
     */
    public static void showBroadcastDetail(Activity activity, ProgramElement element) {
        Intent intent = new Intent(activity, BroadcastActivity.class);
        intent.putExtra(ELEMENT, element);
        activity.startActivity(intent);
    }

    @Override
    public void onAuthenticationChange(RemoteConfig config, AuthData authData, boolean authenticated) {
        // Only a successful authentication triggers a reload; losing authentication leaves the
        // current element on screen.
        if (authenticated) {
            refreshElement();
        } else {
            Ln.w("Unable to refresh element: not allowed");
        }
    }

    @Override
    public void onClick(View v) {
        ElementSubscriptionDialog.show(this, element, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);
        initToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            Ln.w("No action bar !!!");
        }

        elementFragment = (AbstractElementLayout) findViewById(R.id.element_content);


        Bundle args = getIntent().getExtras();
        // Precondition: the launching intent carries ELEMENT, as showBroadcastDetail provides.
        // updateGui and refreshElement dereference element without a check.
        element = (ProgramElement) args.getSerializable(ELEMENT);


        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.broadcast_activity_swipe);
        indicator = new ProgressIndicator(swipeLayout, this);

        this.player = (Player) findViewById(R.id.ui_player);
        player.getAlecoute().setVisibility(View.GONE);

        button = (FloatingActionButton) findViewById(R.id.button_floating);
        // The button stays hidden and disabled until updateGui runs from onResume, so the
        // subscription dialog cannot open before an element is bound.
        button.setVisibility(View.GONE);
        button.setEnabled(false);
        button.setOnClickListener(this);

        // The player's lifecycle is driven by hand from this activity: created here, synced in
        // onResume, and destroyed in onDestroy.
        player.onCreate();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = super.onCreateOptionsMenu(menu);
        // The menu is created after onCreate, so element is already set and its share intent can
        // be built now.
        setSharedElement(element);
        return created;
    }

    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        super.onCustomColors(colors);
        // Colours can arrive before onCreate has assigned player, hence the null check.
        if (player != null) {
            player.onCustomColors(colors);
        }
        colors.setColor(button);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (indicator != null) {
            indicator.onDestroy();
        }
        player.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            final Intent data = new Intent();
            setResult(Activity.RESULT_FIRST_USER, data);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so authentication changes are only handled
        // while the screen is in the foreground.
        AuthSchemeFactory.instance().removeAuthenticationListener(this);
    }

    @Override
    public void onRefresh() {
        // A swipe refreshes through the element layout, not through refreshElement.
        elementFragment.onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        AuthSchemeFactory.instance().addAuthenticationListener(this);

        getSApplication().getCurrentState(player);
        ConfigSupport.updateTrackerOnResume(screenName);
        // Redraws on every resume with the element currently held, even before any reload.
        updateGui();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void refreshElement() {
        TeltetroApplication.getInstance().getConfigProvider().getConfig(new IConfigReceiver() {
            @Override
            public void onConfig(@NonNull RemoteConfig config) {
                // Reloads by broadcast id; the response replaces the whole element object rather
                // than merging into it.
                DaoFactory.instance().getDao().loadProgramElement(BroadcastActivity.this, config, element.getBroadcastId(),
                        new VolleyListener<ProgramElement>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On error, the element held so far is redrawn unchanged.
                                Ln.e(error.getCause(), "Error getting element: ");
                                // The element held so far stays shown.
                                updateGui();
                            }

                            @Override
                            public void onResponse(ProgramElement result) {
                                element = result;
                                updateGui();
                            }
                        });
            }

            @Override
            public void onConfigError(String cause) {
            }
        });
    }

    @UiThread
    protected void updateGui() {
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
        setSharedElement(element);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            Ln.w("No action bar : unable to update GUI");
        } else {
            // The broadcast title is set before ConfigSupport.updateTitle receives the action bar.
            actionBar.setTitle(element.getBroadcastTitle());
            ConfigSupport.updateTitle(this, actionBar);
        }

        // The element layout always gets the current element, whether it was just reloaded or is
        // the one from the intent.
        elementFragment.setProgramElement(element);

        // Should call onPrepareOptionsMenu()
        supportInvalidateOptionsMenu();
    }
}
