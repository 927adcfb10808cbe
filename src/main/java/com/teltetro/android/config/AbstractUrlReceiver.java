/*
 * Turns the config callback into a single platform-URL callback: a non-null config passes its
 * platform string to the subclass's onPlatformUrl, while a null config or an error is only logged,
 * prefixed by the constructor's message.
 */
package com.teltetro.android.config;

import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.util.Ln;

public abstract class AbstractUrlReceiver implements IConfigReceiver {
    private final String error;
    public AbstractUrlReceiver(String error) {
        this.error = error;
    }

    @Override
    public void onConfig(RemoteConfig config) {
        if (config == null) {
            onConfigError("Null config");
        } else {
            onPlatformUrl(config.getPlatform());
        }
    }

    @Override
    public void onConfigError(String error) {
        Ln.e(this.error + ": %s", error);
    }

    public abstract void onPlatformUrl(String url);
}
