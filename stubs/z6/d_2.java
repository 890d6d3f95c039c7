// Stand-in for a bundled library's thread factory (outside library, not served).
package z6;

import java.util.concurrent.ThreadFactory;

public class d_2 implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
