// Stand-in for the camera-preview library's thread factory (outside library, not served): numbered threads.
package E;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class q_2 implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    public q_2(int kind) {
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "camera-pool-" + count.incrementAndGet());
    }
}
