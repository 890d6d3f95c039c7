/*
 * Checks that CallbackDispatcher chooses its behaviour from the integer kind passed to its
 * constructor and applies it in invoke. Kind 0 formats values and nested arrays as text. Kinds 2
 * to 6 log a failed result under the CameraPreview tag, and kinds 7 to 9 log reply errors under
 * IN_APP_PURCHASE. The remaining kinds build sort or media-type clauses, answer null checks or
 * return fixed values. Robolectric's ShadowLog captures the log output, and the loops clear it
 * after each round so every kind starts with an empty log.
 */
package app.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {
    /**
     * Builds the result handed to kinds 2 to 6: d is true only when error is non-null, and c
     * carries that error, which is null for a success.
     */
    private static E5.I0_2 result(Throwable error) {
        E5.I0_2 result = new E5.I0_2();
        result.d = error != null;
        result.c = error;
        return result;
    }

    @Test
    public void formatsNestedArrays() {
        // Arrays are spelled out recursively, so the inner {"a", null} prints as [a, null] and the
        // empty array as []. A plain 7 falls back to its string form.
        assertEquals("[1, [a, null], []]", new CallbackDispatcher(0).invoke(new Object[] {1, new Object[] {"a", null}, new Object[0]}));
        assertEquals("7", new CallbackDispatcher(0).invoke(7));
    }

    @Test
    public void previewCallbacksReportOnlyFailures() {
        String[] where = {"Analyzer.analyze", "DeviceOrientationManager.onDeviceOrientationChanged",
                "Observer.onChanged", "SystemServicesManager.onCameraError", "VideoRecordEventListener.onEvent"};
        // The where array lines up with the kinds: kind 2 reads where[0] and kind 6 reads
        // where[4], so where[kind - 2] names the callback each kind reports for.
        for (int kind = 2; kind <= 6; kind++) {
            // A successful result returns null and writes nothing, and the next line checks that
            // before any failure is logged.
            assertNull(new CallbackDispatcher(new E5.z0_2(), kind).invoke(result(null)));
            assertTrue(ShadowLog.getLogsForTag("CameraPreview").isEmpty());
            IllegalStateException error = new IllegalStateException("camera closed");
            new CallbackDispatcher(kind).invoke(result(error));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CameraPreview");
            assertEquals(where[kind - 2], logs.get(0).msg);
            // The logged entry carries the same throwable instance, so the original stack trace
            // reaches the log.
            assertSame(error, logs.get(0).throwable);
            // getLogsForTag accumulates across rounds, so without clearing, get(0) would read the
            // previous kind's entry.
            ShadowLog.clear();
        }
    }

    @Test
    public void purchaseHandlerErrorsAreLogged() {
        String[] events = {"userSelectedalternativeBilling", "onBillingServiceDisconnected", "onPurchaseUpdated"};
        // events[kind - 7] pairs each kind with its event name, and a reply whose c is unset
        // yields Unit and logs nothing.
        for (int kind = 7; kind <= 9; kind++) {
            G5.U_2 reply = new G5.U_2();
            assertSame(Unit.INSTANCE, new CallbackDispatcher(kind).invoke(reply));
            assertTrue(ShadowLog.getLogsForTag("IN_APP_PURCHASE").isEmpty());
            // Setting c marks the reply as failed. The message is the event name, then " handler
            // error: ", then c; kind 9 therefore logs "onPurchaseUpdated handler error:
            // channel-error".
            reply.c = "channel-error";
            new CallbackDispatcher(kind).invoke(reply);
            assertEquals(events[kind - 7] + " handler error: channel-error", ShadowLog.getLogsForTag("IN_APP_PURCHASE").get(0).msg);
            ShadowLog.clear();
        }
    }

    @Test
    public void buildsSortAndMediaTypeClauses() {
        m3.f_2 order = new m3.f_2();
        order.a = "date_added";
        order.b = true;
        // Kind 19 takes the column from a and the direction from b and writes lowercase asc or
        // desc. Kind 20 reads the same two facts from the "column" and "isAsc" map keys and writes
        // uppercase ASC or DESC.
        assertEquals("date_added asc", new CallbackDispatcher(19).invoke(order));
        order.b = false;
        assertEquals("date_added desc", new CallbackDispatcher(19).invoke(order));
        assertEquals("title ASC", new CallbackDispatcher(20).invoke(Map.of("column", "title", "isAsc", true)));
        assertEquals("title DESC", new CallbackDispatcher(20).invoke(Map.of("column", "title", "isAsc", false)));
        // Kind 24 embeds the number directly, so 3 becomes "media_type = 3".
        assertEquals("media_type = 3", new CallbackDispatcher(24).invoke(3));
    }

    @Test
    public void answersNullChecksAndConstants() {
        // Kind 18 is a null test: null gives true, and even an empty string counts as present.
        assertEquals(true, new CallbackDispatcher(18).invoke(null));
        assertEquals(false, new CallbackDispatcher(18).invoke(""));
        E.U0_2 useCase = new E.U0_2();
        useCase.i = "Preview";
        // Kind 10 returns the object's i field unchanged.
        assertEquals("Preview", new CallbackDispatcher(10).invoke(useCase));
        assertSame(a0.j_2.b, new CallbackDispatcher(11).invoke(null));
        Job job = JobKt.Job(null);
        // Kind 25 passes a Job through by identity and turns any other value into null instead of
        // throwing.
        assertSame(job, new CallbackDispatcher(25).invoke(job));
        assertNull(new CallbackDispatcher(25).invoke("not a job"));
        // These four kinds ignore their argument and return the placeholder "?".
        for (int kind : new int[] {17, 21, 22, 23}) {
            assertEquals("?", new CallbackDispatcher(kind).invoke(null));
        }
        assertSame(Unit.INSTANCE, new CallbackDispatcher(1).invoke(null));
        assertNull(new CallbackDispatcher(26).invoke(null));
        assertEquals(true, new CallbackDispatcher(27).invoke(null));
    }

    @Test
    public void flashLogsOnlyWhenDebugIsOn() {
        // While CXCP is not loggable at DEBUG, kind 28 writes nothing. After setLoggable, kinds 28
        // and 29 both log.
        new CallbackDispatcher(28).invoke(null);
        assertTrue(ShadowLog.getLogsForTag("CXCP").isEmpty());
        ShadowLog.setLoggable("CXCP", Log.DEBUG);
        new CallbackDispatcher(28).invoke(null);
        new CallbackDispatcher(29).invoke(null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CXCP");
        // Entries arrive in call order, so index 0 belongs to kind 28 and index 1 to kind 29.
        assertEquals("setTorchIfRequired: torch control completed", logs.get(0).msg);
        assertEquals("setExternalFlashAeModeAsync: state3AControl.updateSignal completed", logs.get(1).msg);
    }
}
