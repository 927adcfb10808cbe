package com.teltetro.android.dao;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.teltetro.android.dao.util.Ln;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class in the style of AsyncTask. It runs doInBackground on a shared pool of 15 threads and
 * delivers progress, result and cancel callbacks through sHandler.
 */
public abstract class MuteTeltetroAsyncTask<Params, Progress, Result> 
{

    /**
     * Message codes read by InternalHandler. Any other value is ignored.
     */
    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;
    private static final int MESSAGE_POST_CANCEL = 3;
    /**
     * Indicates the current status of the task. Each status will be set only
     * once during the lifetime of a task.
     */
    public enum Status {
        /**
         * Indicates that {@link MuteTeltetroAsyncTask#onPostExecute} has finished.
         */
        FINISHED,
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
    }

    /**
     * Created at class load. A Handler built without arguments binds to the Looper of the loading
     * thread, so the class must first be loaded on the UI thread for callbacks to run there.
     */
    protected static final InternalHandler sHandler = new InternalHandler();

    /**
     * ScheduledThreadPoolExecutor keeps a fixed pool of this size, so at most 15 tasks run at once
     * and further ones queue.
     */
    public final static int CORE_POOL_SIZE = 15;
    private static final AtomicInteger mCount = new AtomicInteger(1);
    /**
     * Threads are named "AsyncTask #n/15", with n counting up from 1 across the whole process.
     */
    private static final ThreadFactory _THREAD_FACTORY = new ThreadFactory() {
      @Override
      public Thread newThread(@NonNull Runnable r) {
        return new Thread(r, "AsyncTask #" + mCount.getAndIncrement()+"/"+CORE_POOL_SIZE);
      }
    };
    /**
     * Shared by every task and by the static schedule and submit helpers, so long jobs there delay
     * tasks.
     */
    public static final ScheduledThreadPoolExecutor sExecutor = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE,
            _THREAD_FACTORY);

    public static ScheduledFuture<?> schedule(Runnable r, long initialDelay, TimeUnit unit) {
      return sExecutor.schedule(r, initialDelay, unit);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable r, long initialDelay, long period, TimeUnit unit) {
      return sExecutor.scheduleAtFixedRate(r, initialDelay, period, unit);
    }

    public static <T> Future<T> submit(Callable<T> r) {
      return sExecutor.submit(r);
    }

    private final WorkerRunnable<Params, Result> mWorker;
    private final FutureTask<Result> mFuture;

    private volatile Status mStatus = Status.PENDING;

    /**
     * Creates a new asynchronous task.
     */
    public MuteTeltetroAsyncTask() {
        // Runs on a pool thread at background priority and passes on the params set by execute.
        mWorker = new WorkerRunnable<Params, Result>() {
            public Result call() throws Exception {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                return doInBackground(mParams);
            }
        };

        // done() runs on the pool thread once the worker ends or the future is cancelled. It turns
        // the outcome into a handler message.
        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                Message message;
                Result result = null;
                try {
                    result = get();
                } catch (InterruptedException e) {
                  // An interruption falls through and posts a null result.
                  Ln.w(e, "Exception :");
                } catch (ExecutionException e) {
                  // A failure in doInBackground posts no result, so neither finish nor onCancelled
                  // runs: it is thrown on sHandler's thread instead.
                  Ln.w(e, "Exception :");
                    throwOnHandler(new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause()));
                    return;
                } catch (CancellationException e) {
                    // Cancellation posts a null data array. Only onCancelled runs, never finish,
                    // so the status stays RUNNING.
                    message = sHandler.obtainMessage(MESSAGE_POST_CANCEL,
                            new TeltetroAsyncTaskResult<Result>(MuteTeltetroAsyncTask.this, (Result[]) null));
                    message.sendToTarget();
                    return;
                } catch (Throwable t) {
                  Ln.w(t, "Exception :");
                    throwOnHandler(new RuntimeException("An error occured while executing doInBackground()",
                            t));
                    return;
                }

                // The varargs constructor wraps the single result into a one-element array, which
                // is read back as mData[0].
                message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
                        new TeltetroAsyncTaskResult<Result>(MuteTeltetroAsyncTask.this, result));
                message.sendToTarget();
            }
        };
    }

    /**
     * Thrown from done(), the error would stay in the executor's own future, which wraps mFuture.
     */
    private static void throwOnHandler(final RuntimeException error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                throw error;
            }
        });
    }

    /**
     * Returns the current status of this task.
     *
     * @return The current status.
     */
    public final Status getStatus() {
        return mStatus;
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p/>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected void onPreExecute() {
    }

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     * <p/>
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled()
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the UI thread after {@link #publishProgress} is invoked.
     * The specified values are the values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     * @see #publishProgress
     * @see #doInBackground
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked.</p>
     * <p/>
     * <p>The default implementation simply invokes {@link #cancelled()}.</p>
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled() {
        cancelled();
    }

    protected void cancelled() {
      // nothing to do
    }

    /**
     * Returns <tt>true</tt> if this task was cancelled before it completed
     * normally.
     *
     * @return <tt>true</tt> if task was cancelled before it completed
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * <p>Attempts to cancel execution of this task.  This attempt will
     * fail if the task has already completed, already been cancelled,
     * or could not be cancelled for some other reason. If successful,
     * and this task has not started when <tt>cancel</tt> is called,
     * this task should never run. If the task has already started,
     * then the <tt>mayInterruptIfRunning</tt> parameter determines
     * whether the thread executing this task should be interrupted in
     * an attempt to stop the task.</p>
     * <p/>
     * <p>A successful call results in {@link #onCancelled()} being
     * invoked on the UI thread, and {@link #onPostExecute(Object)}
     * is then never invoked. After invoking this method, you should check the
     * value returned by {@link #isCancelled()} periodically from
     * {@link #doInBackground} to finish the task as early as
     * possible.</p>
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     *                              task should be interrupted; otherwise, in-progress tasks are allowed
     *                              to complete.
     * @return <tt>false</tt> if the task could not be cancelled,
     * typically because it has already completed normally;
     * <tt>true</tt> otherwise
     * @see #isCancelled()
     * @see #onCancelled()
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * Waits if necessary for the computation to complete, and then
     * retrieves its result.
     *
     * @return The computed result.
     * @throws CancellationException The computation was cancelled.
     * @throws ExecutionException    The computation threw an
     *                               exception.
     * @throws InterruptedException  The current thread was interrupted
     *                               while waiting.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    /**
     * Waits if necessary for at most the given time for the computation
     * to complete, and then retrieves its result.
     *
     * @param timeout The maximum time to wait.
     * @param unit    The time unit for the timeout.
     * @return The computed result.
     * @throws CancellationException The computation was cancelled.
     * @throws ExecutionException    The computation threw an
     *                               exception.
     * @throws InterruptedException  The current thread was interrupted
     *                               while waiting.
     * @throws TimeoutException      The wait timed out.
     */
    public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    /**
     * Executes the task with the specified parameters. The task returns
     * itself (this) so that the caller can keep a reference to it.
     *
     * @param params The parameters of the task.
     * @return This instance of the task.
     * @throws IllegalStateException If {@link #getStatus()} returns either
     *                               {@link Status#RUNNING} or {@link Status#FINISHED}.
     * @see #doInBackground
     * @see #getStatus
     */
    public MuteTeltetroAsyncTask<Params, Progress, Result> execute(Params... params) {
        // A task runs at most once: PENDING is the only state that passes this check.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        // The status turns RUNNING before onPreExecute, so a re-entrant execute from that hook
        // throws.
        mStatus = Status.RUNNING;

        // Runs on the calling thread, not through sHandler, so execute must be called on the UI
        // thread for this hook to run there.
        onPreExecute();

        // Params are set before the handoff to the executor, which makes them visible to the pool
        // thread.
        mWorker.mParams = params;
        sExecutor.execute(mFuture);

        return this;
    }

    /**
     * This method can be invoked from {@link #doInBackground} to
     * publish updates on the UI thread while the background computation is
     * still running. Each call to this method will trigger the execution of
     * {@link #onProgressUpdate} on the UI thread.
     *
     * @param values The progress values to update the UI with.
     * @see #onProgressUpdate
     * @see #doInBackground
     */
    protected final void publishProgress(Progress... values) {
        // Every call posts its own message. The values array is stored without copying and read
        // later on the handler's thread.
        sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                new TeltetroAsyncTaskResult<Progress>(this, values)).sendToTarget();
    }

    /**
     * onPostExecute runs before the status turns FINISHED, so getStatus inside it still returns
     * RUNNING.
     */
    protected void finish(Result result) {
        onPostExecute(result);
        mStatus = Status.FINISHED;
    }

    /**
     * Dispatches on the thread of sHandler's Looper. msg.obj is always a TeltetroAsyncTaskResult.
     */
    static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            TeltetroAsyncTaskResult result = (TeltetroAsyncTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.mTask.finish(result.mData[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.mTask.onProgressUpdate(result.mData);
                    break;
                case MESSAGE_POST_CANCEL:
                    result.mTask.onCancelled();
                    break;
            }
        }
    }

    /**
     * mParams is a plain field, written once by execute before the worker is submitted.
     */
    static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] mParams;
    }

    /**
     * Pairs a task with its payload so the static handler knows which task to call back.
     */
    @SuppressWarnings({"RawUseOfParameterizedType"})
    private static class TeltetroAsyncTaskResult<Data> {
        final MuteTeltetroAsyncTask<?, ?, ?> mTask;
        final Data[] mData;

        TeltetroAsyncTaskResult(MuteTeltetroAsyncTask<?, ?, ?> task, Data... data) {
            mTask = task;
            mData = data;
        }
    }
}
