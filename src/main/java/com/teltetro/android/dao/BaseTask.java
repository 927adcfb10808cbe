/*
 * Wraps each task run with the app-wide WorkIndicator, which is started in the final onPreExecute
 * before the subclass hook preExecute runs and stopped after postExecute. Subclasses override
 * these hooks, not the final callbacks. Any exception from a hook is logged and swallowed.
 */
package com.teltetro.android.dao;

import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.event.WorkIndicator;

public abstract class BaseTask<Params, Progress, Result> extends MuteTeltetroAsyncTask<Params, Progress, Result> {

  public BaseTask() {
    super();
  }

  @Override
  public BaseTask<Params, Progress, Result> execute(Params... params) {
    return (BaseTask<Params, Progress, Result>) super.execute(params);
  }

  protected void preExecute() {
  }
  protected void postExecute(Result result) {
  }

  @Override
  protected final void onPreExecute() {
    WorkIndicator.instance().startWorking(this);
    try {
      preExecute();
    } catch (Exception e) {
      Ln.e(e, "Error in onPreExecute:");
    }
  }

  @Override
  protected final void onPostExecute(Result result) {
    try {
      postExecute(result);
    } catch (Exception e) {
      Ln.e(e, "Error in onPostExecute:");
    }
    finally {
      // In finally, so the indicator stops even when postExecute throws.
      WorkIndicator.instance().stopWorking(this);
    }
  }
}
