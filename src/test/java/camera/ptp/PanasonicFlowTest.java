/*
 * Exercises a vendor's simulated camera end to end: connecting, live photos through standard and
 * chunked reads, a failed chunk, card and capture refusals, disconnecting, a permission grant,
 * host detach and unplug. connect() attaches a fresh session and listens before calling connect
 * with no name, so each test calls it only once. shoot checks that a photo arrives with exactly
 * the bytes taken.
 */
package camera.ptp;

import static camera.ptp.CameraSession.EVENT_CHANNEL;
import static camera.ptp.CameraSession.METHOD_CHANNEL;
import static camera.ptp.SonyFlowTest.assertNoPhotoBefore;
import static camera.ptp.SonyFlowTest.assertPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import host.Engine;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sim.PanasonicOps;
import sim.SimCamera;
import sim.SimConnectionShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimConnectionShadow.class)
public class PanasonicFlowTest {
    Context ctx = RuntimeEnvironment.getApplication();
    Engine engine = new Engine(ctx);
    SimCamera cam = new SimCamera(1242, 0x2382, "Panasonic", "DC-S5", new PanasonicOps()).plug(ctx, true);

    Engine.Reply connect() {
        engine.attach(new CameraSession(ctx));
        engine.listen(EVENT_CHANNEL);
        return engine.call(METHOD_CHANNEL, "connect", null);
    }

    void shoot(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Random is seeded with the size, so the contents are repeatable for each size.
        new Random(size).nextBytes(bytes);
        cam.takePhoto(name, bytes);
        assertPhoto(engine, name, bytes);
    }

    @Test
    public void connectPhotosCardAndDisconnect() throws Exception {
        assertEquals("DC-S5", ((Map<?, ?>) connect().result).get("product"));
        assertNotNull(engine.awaitEvent(EVENT_CHANNEL, "connected", 15000));
        shoot("P1000001.JPG", 50_000);
        // Standard GetObject refused: the vendor's chunked read (0x9112) brings the photo
        cam.refuse(0x1009, SimCamera.NOT_SUPPORTED);
        shoot("P1000002.JPG", 600_000);
        // A chunk refused partway: the photo fails instead of arriving cut short
        cam.refuse(PanasonicOps.GET_PARTIAL_OBJECT, SimCamera.DEVICE_BUSY, 1);
        // The photo is zero-filled, because the check below only needs no photo event to come
        // before the failure log.
        cam.takePhoto("P1000003.JPG", new byte[600_000]);
        assertNoPhotoBefore(engine, "P1000003.JPG 取图失败");
        assertEquals("card_unavailable", engine.call(METHOD_CHANNEL, "listCard", null).code);
        assertEquals("no_sony", engine.call(METHOD_CHANNEL, "triggerCapture", null).code);
        assertEquals("success", engine.call(METHOD_CHANNEL, "disconnect", null).kind);
        List<Integer> ops = cam.received();
        // CloseSession (0x1003) is the last operation the camera saw.
        assertEquals(0x1003, (int) ops.get(ops.size() - 1));
        assertEquals(0, cam.session());
    }

    @Test
    public void grantedPermissionConnectsAndDetachingTheHostDisconnects() {
        // The camera is replugged without permission, so connect has to ask and gets the grant
        // that answerPermission posts.
        cam.plug(ctx, false);
        PluginStartTest.answerPermission(ctx, true);
        assertEquals("DC-S5", ((Map<?, ?>) connect().result).get("product"));
        engine.detach();
        // Detaching the host closes the camera session as well.
        assertEquals(0, cam.session());
    }

    @Test
    public void unplugTearsDownAsUnplugged() {
        connect();
        cam.unplug();
        // A physical unplug marks the disconnected event with unplugged set to true.
        assertEquals(Boolean.TRUE, engine.awaitEvent(EVENT_CHANNEL, "disconnected", 15000).get("unplugged"));
    }
}
