/*
 * Checks the plug-in as the host starts it, with USB devices placed in Robolectric's shadow USB
 * manager rather than a simulated camera. The tests cover listing and probing cameras, reporting a
 * camera in mass-storage mode, a denied permission, an attach intent that arrives at launch and
 * again later, and an unknown method. answerPermission is shared with other tests so they can
 * answer the permission request asynchronously.
 */
package camera.ptp;

import static android.hardware.usb.UsbConstants.USB_CLASS_MASS_STORAGE;
import static android.hardware.usb.UsbConstants.USB_CLASS_STILL_IMAGE;
import static camera.ptp.CameraSession.EVENT_CHANNEL;
import static camera.ptp.CameraSession.METHOD_CHANNEL;
import static camera.ptp.CameraSessionTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import host.Engine;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

/** The plug-in as the host starts it: method channel, event channel, attach intents. */
@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
    private final Engine engine = new Engine(context);
    private final UsbDevice canon = device("/dev/bus/usb/001/002", 1193, "EOS R", USB_CLASS_STILL_IMAGE);

    @Before
    public void attach() {
        engine.attach(new CameraSession(context));
    }

    private Engine.Reply call(String method, Object arguments) {
        return engine.call(METHOD_CHANNEL, method, arguments);
    }

    @Test
    public void listsAndProbesCameras() {
        // The boolean says whether permission is already granted: the first two devices differ
        // there, and the third is a mass-storage stick.
        usb.addOrUpdateUsbDevice(canon, true);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 1356, null, USB_CLASS_STILL_IMAGE), false);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x1234, "Stick", USB_CLASS_MASS_STORAGE), true);
        List<?> cameras = (List<?>) call("listCameras", null).result;
        // Only the two still-image devices count as cameras, so the stick is left out.
        assertEquals(2, cameras.size());
        assertTrue(cameras.contains(Map.of("name", "/dev/bus/usb/001/002", "product", "EOS R", "granted", true)));
        // A device with no product name gets the placeholder product string, and an ungranted
        // device reports granted as false.
        assertTrue(cameras.contains(Map.of("name", "/dev/bus/usb/001/003", "product", "相机", "granted", false)));
        Map<?, ?> probe = (Map<?, ?>) call("probe", null).result;
        // The probe picks the device with vendor 1193 from the two cameras.
        assertEquals(1193, ((Map<?, ?>) probe.get("camera")).get("vendorId"));
        assertNull(probe.get("wrongMode"));
        assertTrue(((String) call("usbSummary", null).result).startsWith("已识别相机：EOS R、"));
    }

    @Test
    public void massStorageCameraIsReportedInTheWrongMode() {
        assertTrue(((String) call("usbSummary", null).result).startsWith("USB 上没有任何设备"));
        // A mass-storage device with a camera's vendor is not listed as a camera; it is reported
        // as being in the wrong USB mode.
        usb.addOrUpdateUsbDevice(device(1200, "Z 6", USB_CLASS_MASS_STORAGE), true);
        Map<?, ?> probe = (Map<?, ?>) call("probe", null).result;
        assertNull(probe.get("camera"));
        assertEquals("MTP/PTP", ((Map<?, ?>) probe.get("wrongMode")).get("mode"));
        assertEquals("尼康相机现在是「大容量存储」模式：请在相机菜单里把 USB 连接改成「MTP/PTP」", call("usbSummary", null).result);
        // An empty argument map with no usable camera fails with no_camera.
        Engine.Reply none = call("connect", Map.of());
        assertEquals("no_camera", none.code);
    }

    /** The user's answer, sent as the permission broadcast once the main looper runs (after the request is out). */
    static void answerPermission(Context context, boolean granted) {
        // Posting to the main looper defers the broadcast until the looper runs, so connect has
        // already sent its permission request. setPackage keeps the broadcast inside this app.
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(new Intent("com.shanpai.photographer_app.USB_PERMISSION")
                .setPackage(context.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)));
    }

    @Test
    public void deniedPermissionRepliesWithAnError() {
        usb.addOrUpdateUsbDevice(canon, false);
        answerPermission(context, false);
        Engine.Reply reply = call("connect", Map.of("name", canon.getDeviceName()));
        assertEquals("permission_denied", reply.code);
    }

    @Test
    public void pluggedCameraWaitsForAListenerThenComesAsAnEvent() {
        usb.addOrUpdateUsbDevice(canon, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, canon);
        engine.attachActivity(Robolectric.buildActivity(Activity.class, attached).get());
        // The launch attach can be taken only once, so the second call finds it already consumed.
        Map<?, ?> launch = (Map<?, ?>) call("takeLaunchAttach", null).result;
        assertEquals(true, launch.get("launch"));
        assertNull(call("takeLaunchAttach", null).result);
        // A new attach intent comes out as an event only after a listener exists.
        engine.listen(EVENT_CHANNEL);
        engine.newIntent(attached);
        assertEquals("EOS R", engine.awaitEvent(EVENT_CHANNEL, "attached", 2000).get("product"));
    }

    @Test
    public void unknownMethodIsNotImplementedAndDisconnectReplies() {
        assertEquals("notImplemented", call("reboot", null).kind);
        // Disconnect with nothing connected still replies success.
        assertEquals("success", call("disconnect", null).kind);
    }
}
