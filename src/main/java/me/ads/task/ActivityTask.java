package me.ads.task;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

import me.belratro.callback.ReferenceCounter;

import org.json.JSONException;

/**
 * A task started from an activity: runs performRequest off the main thread, keeps its progress
 * retained while it runs, and hands the result or the error back on the main thread.
 */
public abstract class ActivityTask<T> extends HttpRequest<Object> {
    public static Context context;

    protected Activity activity;
    protected ReferenceCounter progress;
    protected Object result;

    @Override
    public Object compute() throws IOException, JSONException {
        performRequest();
        return result;
    }

    public void runTask() {
        if (progress != null)
            progress.retain();
        run();
    }

    @Override
    protected BackgroundJob createJob() {
        return new Loader();
    }

    @Override
    protected void onResult(Object result, Exception e) {
        if (progress != null)
            progress.release();
        if (e == null)
            onResult(result);
        else
            onError(e);
    }

    protected abstract void onResult(Object result);

    /**
     * A SafeJob, so whatever the request throws still reaches onError and releases the progress.
     */
    public class Loader extends SafeJob {
    }
}
