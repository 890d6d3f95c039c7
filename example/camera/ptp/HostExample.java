package camera.ptp;

import android.content.Context;
import host.Engine;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sim.CanonOps;
import sim.SimCamera;
import sim.SimConnectionShadow;

/**
 * The example: plays the UI host's part, and no more. Under Robolectric it plugs in a simulated
 * Canon camera, attaches the plug-in through the host stand-in, listens on the event channel, calls
 * the methods, takes a photo on the camera and prints each reply and event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimConnectionShadow.class)
public class HostExample {
    private Engine engine;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        SimCamera camera = new SimCamera(1193, 0x32F4, "Canon Inc.", "EOS R6", new CanonOps()).plug(context, true);
        engine = new Engine(context);
        engine.attach(new CameraSession(context));
        List<Map<String, Object>> events = engine.listen(CameraSession.EVENT_CHANNEL);
        call("listCameras", null);
        call("probe", null);
        call("usbSummary", null);
        call("connect", Map.of("name", camera.device.getDeviceName()));
        camera.takePhoto("IMG_0001.JPG", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        System.out.println("event " + engine.awaitEvent(CameraSession.EVENT_CHANNEL, "photo", 15000));
        call("listCard", null);
        call("triggerCapture", null);
        call("disconnect", null);
        engine.detach();
        events.forEach(event -> System.out.println("event " + event));
    }

    private void call(String method, Object arguments) {
        Engine.Reply reply = engine.call(CameraSession.METHOD_CHANNEL, method, arguments);
        System.out.println(method + " → " + reply.kind + " " + (reply.code != null ? reply.code + " " + reply.message : reply.result));
    }
}
