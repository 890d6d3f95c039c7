/*
 * Checks another vendor's simulated camera, plugged with permission granted, through the helpers
 * shared from SonyFlowTest. connect asserts the reply, the connected event and an open session,
 * and assertPhoto checks a live photo's saved bytes. Card listing is answered with an error
 * message, and disconnect closes the session.
 */
package camera.ptp;

import static camera.ptp.CameraSession.METHOD_CHANNEL;
import static camera.ptp.SonyFlowTest.assertPhoto;
import static camera.ptp.SonyFlowTest.connect;
import static camera.ptp.SonyFlowTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import host.Engine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sim.NikonOps;
import sim.SimCamera;
import sim.SimConnectionShadow;

/** Nikon (1200) over the method channel with the simulated camera: connect, photos, the card and the teardown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimConnectionShadow.class)
public class NikonFlowTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Engine engine = new Engine(context);
    /**
     * The camera is plugged with permission granted in the field initializer, so each test
     * instance starts with its own ready device.
     */
    private final SimCamera camera = new SimCamera(1200, 0x0442, "Nikon", "Z 6", new NikonOps()).plug(context, true);

    @After
    public void detach() {
        engine.detach();
    }

    @Test
    public void photoTakenOnTheCameraArrives() throws Exception {
        connect(engine, camera);
        byte[] bytes = jpeg(20000);
        camera.takePhoto("DSC_0001.JPG", bytes);
        assertPhoto(engine, "DSC_0001.JPG", bytes);
    }

    @Test
    public void listCardIsNotSupportedAndDisconnectClosesTheSession() {
        connect(engine, camera);
        Engine.Reply list = engine.call(METHOD_CHANNEL, "listCard", null);
        assertEquals("list_fail", list.code);
        assertEquals("尼康的翻卡这一版还不支持，之后补上", list.message);
        assertEquals("success", engine.call(METHOD_CHANNEL, "disconnect", null).kind);
        // Disconnect sends CloseSession (0x1003), and the simulator's session count drops to zero.
        assertTrue(camera.received().contains(0x1003));
        assertEquals(0, camera.session());
    }
}
