/*
 * Callback for a config request: a non-null config, or an error message.
 */
package com.teltetro.android.config;

import android.support.annotation.NonNull;

import com.teltetro.android.config.bo.RemoteConfig;

public interface IConfigReceiver {
    void onConfig(@NonNull RemoteConfig config);
    void onConfigError(@NonNull String error);
}
