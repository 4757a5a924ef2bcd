package app.favoriteplaces;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's two threads: work off the main thread on {@link #BG}, results back through {@link #MAIN}. */
final class Lib {

    private Lib() {
    }

    static final ExecutorService BG = Executors.newCachedThreadPool();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
}
