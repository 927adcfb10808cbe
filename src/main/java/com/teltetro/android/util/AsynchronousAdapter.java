/*
 * Lets one thread block until another thread delivers a value or an error. received and error
 * record the outcome under the lock and wake any waiters. waitFor waits in slices of at most 500
 * ms until the outcome arrives or the timeout elapses. Call reset before reusing an instance.
 */
package com.teltetro.android.util;

import com.teltetro.android.dao.util.Ln;

import java.util.concurrent.TimeoutException;

public class AsynchronousAdapter<T>
{
    private boolean received = false;
    public T    value  = null;
    public String error;

    public static class ErrorEncounteredException extends Exception {
        public ErrorEncounteredException() {}
        public ErrorEncounteredException(String m) {
            super(m);
        }
    }

    public synchronized void error(String errorDescription)
    {
        error = errorDescription;
        received = true;
        notifyAll();
    }

    public synchronized void received(T e)
    {
        value = e;
        received = true;
        notifyAll();
    }

    public void reset() {
        received = false;
        value = null;
        error = null;
    }

    public synchronized T waitFor(long timeout) throws InterruptedException, TimeoutException, ErrorEncounteredException
    {
        long start = System.currentTimeMillis();
        long diff = System.currentTimeMillis() - start;

        while(!received && diff < timeout)
        {
            Ln.v("Waiting (%dms elapsed", diff);
            wait(500);
            diff = System.currentTimeMillis() - start;
        }

        // A timeout of zero or less skips the loop, so waitFor throws at once unless the outcome
        // is already in. An error takes precedence over any value.
        if(!received)
            throw new TimeoutException("No response after "+diff+"ms.");
        if(error != null)
            throw new ErrorEncounteredException(error);

        return value;
    }
}
