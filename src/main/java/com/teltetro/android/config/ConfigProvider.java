package com.teltetro.android.config;

import android.content.Context;

/**
 * Interface used pour getting the configuration.
 *
 */
@Deprecated
public interface ConfigProvider {

    String SEP = "://";

    @Deprecated
    String getDefaultSharingDescription(Context context);

}
