package com.dalnomex.android;

import android.os.Handler;

/**
 * This class provides a simple level of back-off functionality
 * for operating with the Handler class. Each new call to
 * {@link #postBackoff} cancels any previously posted jobs.
 *
 */
public class BackoffHandler extends Handler {

    private int mRemainingTries;
    private Runnable mBackoffRunnable;


    /**
     * Posts a job for execution, with an exponential backoff. Any further calls
     * to this function will cancel the previous backoff and post the new
     * Runnable for execution.
     *
     * @param r the Runnable containing the code to execute.
     * @param immediate whether to immediately post an initial attempt (or only the backoff jobs).
     * @param initialDelay the delay time to wait before the first re-try.
     * @param backoffFactor the multiplicative factor for subsequent delays.
     * @param backoffTries the number of total tries to complete.
     *
     * @return false if r is null; otherwise true. If backoffTries is not
     * positive, nothing is posted.
     */
    public boolean postBackoff(Runnable r, boolean immediate, long initialDelay, int backoffFactor, int backoffTries){

        // Cancel any existing back off jobs.
        this.removeCallbacks(mBackoffRunnable);

        // Reference the new runnable
        mBackoffRunnable = r;

        // A flag to return whether or not the post was successful
        boolean successfulPost = true;

        // A null runnable posts nothing and returns false.
        if(mBackoffRunnable == null) {
            successfulPost = false;
        } else {
            if(backoffTries > 0) {
                this.mRemainingTries = backoffTries;

                if(immediate){
                    // Post the job for immediate execution
                    this.post(mBackoffRunnable);
                    // The immediate attempt counts toward the total, so backoffTries remains the
                    // total number of runs.
                    backoffTries--;
                }

                // Dispatch jobs for back-off execution
                long delayMillis = initialDelay;

                // Delays are measured from this call, not from the previous run. For example, 4
                // tries with immediate, 1000 ms and factor 2 run at 0, 1000, 2000 and 4000 ms.
                for(int i = 1; i <= backoffTries; i++) {
                    this.postDelayed(mBackoffRunnable, delayMillis);
                    delayMillis *= backoffFactor;
                }

            }

        }

        return successfulPost;

    }


    /**
     * Cancels any pending posts on the backoff handler.
     */
    public void cancelRetries() {

        // Removes every pending post of the current runnable, immediate and delayed alike.
        this.removeCallbacks(mBackoffRunnable);
        mBackoffRunnable = null;

    }

}
