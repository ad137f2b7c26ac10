package com.sollario.reader_sdk.component.threading;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread. Plain submissions share a pool and may run side by side; serial
 * ones run one at a time, in the order they were submitted. submitOnUiThread posts to the main
 * thread. A task's exception is logged and does not stop later tasks.
 */
public class PSThreadManager {
    private static final String TAG = "PS_" + PSThreadManager.class.getSimpleName();
    private static PSThreadManager sInstance;

    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private final ExecutorService mSerial = Executors.newSingleThreadExecutor();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public static synchronized PSThreadManager getInstance() {
        if (sInstance == null) {
            sInstance = new PSThreadManager();
        }
        return sInstance;
    }

    public void submit(Runnable runnable) {
        submit(runnable, false);
    }

    public void submit(Runnable runnable, boolean serial) {
        (serial ? mSerial : mPool).execute(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                Log.e(TAG, "task failed", e);
            }
        });
    }

    public void submitOnUiThread(Runnable runnable) {
        mUiHandler.post(runnable);
    }
}
