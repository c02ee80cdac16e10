// Stand-in for ly.img.android.sdk.utils.ThreadUtils (PhotoEditor SDK, not served by any registry).
// Runs work on the main (UI) thread.
package ly.img.android.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void postToMainThread(MainThreadRunnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Work that must run on the main thread. */
    public interface MainThreadRunnable extends Runnable {
    }
}
