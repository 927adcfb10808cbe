/*
 * BaseTask taking no parameters and no progress values; the final execute only narrows the
 * returned type to this class.
 */
package com.teltetro.android.dao;

public abstract class TeltetroAsyncTask<Result> extends BaseTask<Void, Void, Result> {

  public TeltetroAsyncTask() {
    super();
  }

  @Override
  public final TeltetroAsyncTask<Result> execute(Void... params) {
    return (TeltetroAsyncTask<Result>) super.execute(params);
  }

}
