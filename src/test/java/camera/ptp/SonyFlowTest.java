/*
 * Runs a vendor's simulated camera through the method and event channels and hosts helpers that
 * the other flow tests import. jpeg builds test images, connect attaches and connects, and
 * assertPhoto and assertNoPhotoBefore check the event stream. The tests cover a live photo and a
 * failed download, a capture trigger recorded as button presses, a refused card listing,
 * disconnect, and a stuck download that makes the plug-in close and reopen the session.
 */
package camera.ptp;

import static camera.ptp.CameraSession.EVENT_CHANNEL;
import static camera.ptp.CameraSession.METHOD_CHANNEL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import host.Engine;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sim.SimCamera;
import sim.SimConnectionShadow;
import sim.SonyOps;

/** Sony (1356) over the method channel with the simulated camera: connect, photos, capture, the card, the teardown and the reopen after a failed download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimConnectionShadow.class)
public class SonyFlowTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Engine engine = new Engine(context);
    /**
     * Kept as a field so a test can read the button writes it records.
     */
    private final SonyOps sony = new SonyOps();
    private final SimCamera camera = new SimCamera(1356, 0x0D9F, "Sony", "ILCE-7M4", sony).plug(context, true);

    /** A complete JPEG (SOI ... EOI) of n bytes. */
    static byte[] jpeg(int n) {
        byte[] b = new byte[n];
        // Fills with i * 31 wrapped to a byte, then places the SOI and EOI markers at the ends. n
        // must be at least 4 for both markers to stay whole.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31);
        b[0] = (byte) 0xFF;
        b[1] = (byte) 0xD8;
        b[n - 2] = (byte) 0xFF;
        b[n - 1] = (byte) 0xD9;
        return b;
    }

    /** Attaches the plug-in, listens and connects: the reply and the connected event name the camera. */
    static void connect(Engine engine, SimCamera camera) {
        engine.attach(new CameraSession(RuntimeEnvironment.getApplication()));
        engine.listen(EVENT_CHANNEL);
        Engine.Reply reply = engine.call(METHOD_CHANNEL, "connect", Map.of("name", camera.device.getDeviceName()));
        assertEquals(camera.product, ((Map<?, ?>) reply.result).get("product"));
        // Waits up to 5 s for the event, and the simulator must report session 1.
        assertEquals(camera.product, engine.awaitEvent(EVENT_CHANNEL, "connected", 5000).get("product"));
        assertEquals(1, camera.session());
    }

    static void assertPhoto(Engine engine, String name, byte[] bytes) throws Exception {
        Map<String, Object> photo = engine.awaitEvent(EVENT_CHANNEL, "photo", 15000);
        assertEquals(name, photo.get("name"));
        // Compares the whole saved file, read from the event's path, with the bytes taken.
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get((String) photo.get("path"))));
    }

    /** Waits for the log line that starts with prefix; no photo came before it. */
    static void assertNoPhotoBefore(Engine engine, String prefix) {
        Map<String, Object> log;
        do {
            log = engine.awaitEvent(EVENT_CHANNEL, "log", 15000);
        } while (!((String) log.get("msg")).startsWith(prefix));
        // A zero timeout asks for a photo event already delivered, and there must be none.
        assertNull(engine.awaitEvent(EVENT_CHANNEL, "photo", 0));
    }

    @After
    public void detach() {
        engine.detach();
    }

    @Test
    public void photoTakenOnTheCameraArrives() throws Exception {
        connect(engine, camera);
        byte[] bytes = jpeg(40000);
        camera.takePhoto("DSC00001.JPG", bytes);
        assertPhoto(engine, "DSC00001.JPG", bytes);
        // GetObject refused and a chunk refused partway: the download did not complete
        camera.refuse(0x1009, SimCamera.DEVICE_BUSY);
        // Both reads are refused, the partial read only with the extra argument 1, so the photo
        // never completes and its failure is logged.
        camera.refuse(SonyOps.GET_PARTIAL_OBJECT, SimCamera.DEVICE_BUSY, 1);
        camera.takePhoto("DSC00002.JPG", jpeg(600_000));
        assertNoPhotoBefore(engine, "这张取不到");
    }

    @Test
    public void triggerListCardAndDisconnect() {
        connect(engine, camera);
        assertEquals(Boolean.TRUE, engine.call(METHOD_CHANNEL, "triggerCapture", null).result);
        // The trigger sets two properties to 2 and then releases them, in reverse order, back to
        // 1.
        assertEquals(List.of("D2C1=2", "D2C2=2", "D2C2=1", "D2C1=1"), sony.buttons);
        assertEquals("card_unavailable", engine.call(METHOD_CHANNEL, "listCard", null).code);
        assertEquals("success", engine.call(METHOD_CHANNEL, "disconnect", null).kind);
        assertTrue(camera.received().contains(0x1003));
        assertEquals(0, camera.session());
    }

    @Test
    public void downloadThatNeverCompletesReopensTheSession() {
        connect(engine, camera);
        camera.refuse(0x1009, SimCamera.DEVICE_BUSY);
        // Refused with no count, so the chunked read keeps failing.
        camera.refuse(SonyOps.GET_PARTIAL_OBJECT, SimCamera.DEVICE_BUSY);
        camera.takePhoto("DSC00002.JPG", jpeg(5000));
        // Gives the expected recovery order: the failed partial read, CloseSession, OpenSession
        // and three connect handshake steps.
        List<Integer> reopen = List.of(SonyOps.GET_PARTIAL_OBJECT, 0x1003, 0x1002, SonyOps.SDIO_CONNECT, SonyOps.SDIO_CONNECT, SonyOps.SDIO_CONNECT);
        Map<String, Object> log;
        do {
            log = engine.awaitEvent(EVENT_CHANNEL, "log", 15000);
        } while (!"会话已重开，可以继续拍".equals(log.get("msg")));
        List<Integer> received = camera.received();
        int at = received.indexOf(SonyOps.GET_PARTIAL_OBJECT);
        // The sequence must appear unbroken, starting at the first partial read.
        assertEquals(reopen, received.subList(at, at + reopen.size()));
        // The simulator reports session 1 again after the reopen.
        assertEquals(1, camera.session());
    }
}
