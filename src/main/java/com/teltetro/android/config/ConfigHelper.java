/*
 * Holds one process-wide instance that forwards sharing-description lookups to a swappable
 * provider, which starts as the XML-resource provider; setProvider replaces it for every later
 * caller of instance().
 */
package com.teltetro.android.config;

import android.content.Context;

public class ConfigHelper implements ConfigProvider {
    private static final ConfigHelper SINGLETON = new ConfigHelper();

    private ConfigProvider provider = new XmlConfigProvider();

    public static ConfigHelper instance() {
        return SINGLETON;
    }

    @Override
    public String getDefaultSharingDescription(Context context) {
        return provider.getDefaultSharingDescription(context);
    }

    public ConfigProvider getProvider() {
        return provider;
    }

    public void setProvider(ConfigProvider provider) {
        this.provider = provider;
    }
}
