package app.support;

import android.os.Handler;
import android.os.Looper;

import app.internal.DispatchingExecutor;

import java.util.concurrent.Executor;

/** Executors of the app's threads. */
public final class MainExecutors {
    private MainExecutors() {
    }

    /** Runs tasks on the main looper. */
    public static Executor mainThread() {
        return new DispatchingExecutor(new Handler(Looper.getMainLooper()), 0);
    }
}
