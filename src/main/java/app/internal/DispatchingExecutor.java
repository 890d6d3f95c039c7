/*
 * An Executor that either posts tasks to an Android Handler or hands them to a two-thread pool,
 * depending on a kind fixed at construction. The Handler constructor stores the handler under the
 * given kind, and the no-argument constructor builds the pool as kind 2. execute switches on kind.
 * When the Handler refuses a post, execute throws RejectedExecutionException.
 */
package app.internal;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class DispatchingExecutor implements Executor {

    public static volatile DispatchingExecutor instance;

    public final int kind;

    public final Object target;

    /**
     * execute treats the target as a Handler only for kinds 0 and 1.
     */
    public DispatchingExecutor(Handler handler, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.target = handler;
                break;
            default:
                this.target = handler;
                break;
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Handler handler = (Handler) this.target;
                // Handler.post returns false when its looper is quitting, and the task would then
                // be dropped without notice. Throwing reports the rejection the way the Executor
                // contract expects.
                if (!handler.post(runnable)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
                break;
            case 1:
                Handler handler2 = (Handler) this.target;
                // Kind 1 fails with NullPointerException on a null task before any post is
                // attempted.
                Objects.requireNonNull(runnable);
                if (!handler2.post(runnable)) {
                    throw new RejectedExecutionException(handler2 + " is shutting down");
                }
                break;
            default:
                ((ExecutorService) this.target).execute(runnable);
                break;
        }
    }

    public DispatchingExecutor() {
        // The pool has exactly two threads, made by the given thread factory, and the pool is kind
        // 2.
        ExecutorService executorService = Executors.newFixedThreadPool(2, new E.q_2(1));
        this.kind = 2;
        this.target = executorService;
    }
}
