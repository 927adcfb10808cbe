/*
 * Single-method callback that receives one event of type T.
 */
package com.teltetro.android.dao;

public interface GenericListener<T> {
  
  public void onEvent(T event);

}
