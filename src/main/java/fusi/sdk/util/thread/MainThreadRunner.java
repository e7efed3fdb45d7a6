package fusi.sdk.util.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the SDK's listeners on the main thread.
 */
public class MainThreadRunner {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
