/*
 * Shows the About screen: a toolbar with the app name and an up button, the radio description from
 * the remote configuration, the installed version name, and a button that opens the app's store
 * page. Views are looked up in onCreate and then filled or tinted by onConfig and onCustomColors.
 * Pressing home returns RESULT_FIRST_USER to the caller that launched the screen through show.
 */
package com.teltetro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.util.AndroidColors;
import com.teltetro.android.util.ConfigSupport;

public class AboutActivity extends TeltetroActivity {

    int clickCount = 0;
    private TextView description;
    private TextView version;
    private AppCompatButton rate;

    /**
     * Starts this screen for a result with request code 1234, so the calling activity receives the
     * result set when the user navigates up.
     */
    public static void show(FragmentActivity context) {
        context.startActivityForResult(new Intent(context, AboutActivity.class), 1234);
    }

    @Override
    public void onConfig(@NonNull RemoteConfig config) {
        super.onConfig(config);
        // The description view is still null until onCreate has run; a configuration delivered
        // earlier is skipped instead of throwing.
        if (description != null) {
            description.setText(config.getRadio().getDescription());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        initToolbar();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            Ln.w("No action bar !!!");
        } else {
            actionBar.setSubtitle(R.string.menu_about);
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        description = (TextView) findViewById(R.id.description);

        version = (TextView) findViewById(R.id.version);

        // Any failure reading this package's own info is only logged, and the version text keeps
        // whatever the layout defines.
        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(getResources().getString(R.string.about_version, pInfo.versionName));
        } catch (Exception e) {
            Ln.w(e, "Impossible d'obtenir la version:");
        }
        rate = (AppCompatButton) findViewById(R.id.rate_app);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName();
                // getPackageName() from Context or Activity object
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market: scheme needs a store app to handle it; on a device without one,
                // startActivity throws and the toast below is shown instead.
                intent.setData(Uri.parse("market://details?id=" + appPackageName));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(AboutActivity.this, "Unable to launch the store !", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public void onCustomColors(@NonNull AndroidColors colors) {
        super.onCustomColors(colors);
        // Applies the custom colours to the three views this screen styles.
        colors.setColor(rate);
        colors.setColor(description);
        colors.setColor(version);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the toolbar's home/up item is handled; returning false for any other item leaves it
        // to default handling.
        if (itemId == android.R.id.home) {
            final Intent data = new Intent();
            setResult(Activity.RESULT_FIRST_USER, data);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the "About" screen name to the tracker each time the screen comes back to the
        // foreground.
        ConfigSupport.updateTrackerOnResume("About");
    }
}
