/*
 * Lets a component be told when networking is enabled or disabled, and report that state.
 */
package com.teltetro.android.dao;

public interface INetworkAware {

  void onNetworkEnabled(boolean enabled);

  boolean isNetworkEnabled();

}
