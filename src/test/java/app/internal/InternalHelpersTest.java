/*
 * Covers CameraDebugUtils.appendEntries, KeyNameComparator and DispatchingExecutor. appendEntries
 * writes a header followed by one padded line per map entry, sorted by key name. KeyNameComparator
 * orders pairs by their first element's text alone. DispatchingExecutor posts work to an Android
 * Handler for kinds 0 and 1, and when built with no arguments it runs work on a pool of two
 * threads held in target.
 */
package app.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalHelpersTest {
    @Test
    public void appendsEntriesSortedWithArraysSpelledOut() {
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put("zoom", new Object[] {1, new Object[] {2, 3}});
        // A CaptureRequest key is written under its name android.control.mode, and that name is
        // what sorts it between afState and zoom.
        map.put(CaptureRequest.CONTROL_MODE, 1);
        map.put("afState", null);
        StringBuilder sb = new StringBuilder();
        CameraDebugUtils.appendEntries(sb, "Request", map);
        CameraDebugUtils.appendEntries(sb, "Result", Map.of());
        // Each key is padded to 50 columns after a two-space indent, followed by a space and the
        // value. An empty map collapses to the header followed by ": (None)".
        String pad = " ".repeat(50);
        assertEquals("Request\n"
                + "  " + ("afState" + pad).substring(0, 50) + " null\n"
                + "  " + ("android.control.mode" + pad).substring(0, 50) + " 1\n"
                + "  " + ("zoom" + pad).substring(0, 50) + " [1, [2, 3]]\n"
                + "Result: (None)\n", sb.toString());
    }

    @Test
    public void comparesPairsByKeyName() {
        List<Pair> pairs = new ArrayList<>(List.of(new Pair("b", "1"), new Pair("C", "2"), new Pair("a", "3")));
        pairs.sort(new KeyNameComparator());
        // The ordering is case-sensitive, so "C" sorts before "a" and "b" because uppercase
        // letters come first in string order. Values play no part, and equal keys compare as 0.
        assertEquals(List.of(new Pair("C", "2"), new Pair("a", "3"), new Pair("b", "1")), pairs);
        assertEquals(0, new KeyNameComparator().compare(new Pair("a", "1"), new Pair("a", "2")));
    }

    @Test
    public void dispatchesToHandlerUntilItShutsDown() throws Exception {
        HandlerThread thread = new HandlerThread("dispatch");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        for (int kind : new int[] {0, 1}) {
            DispatchingExecutor executor = new DispatchingExecutor(handler, kind);
            CountDownLatch ran = new CountDownLatch(1);
            executor.execute(ran::countDown);
            // Both kinds run the task on the handler's thread, and the latch bounds the wait at
            // five seconds.
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        }
        // A null task is rejected with NullPointerException when execute is called.
        assertThrows(NullPointerException.class, () -> new DispatchingExecutor(handler, 1).execute(null));
        thread.quitSafely();
        thread.join(5000);
        // Once the looper has quit, posting fails, and both kinds report that failure as
        // RejectedExecutionException.
        for (int kind : new int[] {0, 1}) {
            DispatchingExecutor executor = new DispatchingExecutor(handler, kind);
            assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
        }
    }

    @Test
    public void runsOnTwoPoolThreads() throws Exception {
        DispatchingExecutor executor = new DispatchingExecutor();
        // Each pair of tasks meets at the barrier, so two run at once; four tasks still use two threads.
        CyclicBarrier barrier = new CyclicBarrier(2);
        Set<String> threads = ConcurrentHashMap.newKeySet();
        CountDownLatch done = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            executor.execute(() -> {
                threads.add(Thread.currentThread().getName());
                try {
                    barrier.await(5, TimeUnit.SECONDS);
                    done.countDown();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Four tasks produced exactly two distinct thread names, so the pool did not grow beyond
        // two threads; shutting it down afterwards releases those threads.
        assertEquals(2, threads.size());
        ((java.util.concurrent.ExecutorService) executor.target).shutdown();
    }
}
