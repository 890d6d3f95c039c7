// Stand-in for the futures library's listenable future (outside library, not served): listeners run on their executors once it is set.
package app.futures;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class FutureResult {
    private final List<Runnable> listeners = new ArrayList<>();
    public boolean done;
    public Object value;

    public void addListener(Executor executor, Runnable listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(() -> executor.execute(listener));
                return;
            }
        }
        executor.execute(listener);
    }

    public void set(Object value) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            this.value = value;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
    }
}
