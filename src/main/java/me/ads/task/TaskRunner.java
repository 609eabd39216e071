/*
 * run builds a job with createJob and hands it to a shared cached thread pool. The job calls
 * compute, catches any Exception it throws, and posts the result and the error together to the
 * main looper, where onResult picks onSuccess or onError. Subclasses change the job by overriding
 * createJob; returning newSafeJob makes Errors from compute arrive as a failed result too. Each
 * run call starts a separate job.
 */
package me.ads.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import me.ads.Logger;

/**
 * Runs compute() off the main thread and hands its result, or the exception it threw, to
 * onResult on the main thread.
 */
public abstract class TaskRunner<T> {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public abstract T compute() throws Exception;

    public void run() {
        EXECUTOR.execute(createJob());
    }

    protected BackgroundJob createJob() {
        return new BackgroundJob();
    }

    protected SafeJob newSafeJob() {
        return new SafeJob();
    }

    protected void onResult(T result, Exception e) {
        if (e == null)
            onSuccess(result);
        else
            onError(e);
    }

    protected void onSuccess(T result) {
    }

    protected void onError(Exception e) {
        Logger.log(e);
    }

    public class BackgroundJob implements Runnable {
        @Override
        public void run() {
            T result = null;
            Exception error = null;
            try {
                result = compute();
            } catch (Exception e) {
                error = e;
            }
            deliver(result, error);
        }

        void deliver(final T result, final Exception error) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    onResult(result, error);
                }
            });
        }
    }

    /**
     * Also turns errors, such as running out of memory while decoding, into a failed result.
     */
    public class SafeJob extends BackgroundJob {
        @Override
        public void run() {
            try {
                super.run();
            } catch (Throwable th) {
                // An Error from compute skips the base job's deliver, so this is the only delivery
                // in that case.
                deliver(null, new Exception(th));
            }
        }
    }
}
