/*
 * Runs the plug-in against a simulated camera that answers only standard operations, through the
 * path built on the platform MTP device. Each test instance attaches a session and keeps the live
 * event list returned by listen. awaitLog pumps the engine until a given log message appears, and
 * @After detaches. The tests cover live photos from object-added events with a give-up after three
 * failed downloads, storage polling when the event channel fails, card listing across a subfolder,
 * and a refused remote session falling back to card mode.
 */
package camera.ptp;

import static camera.ptp.CameraSession.EVENT_CHANNEL;
import static camera.ptp.CameraSession.METHOD_CHANNEL;
import static camera.ptp.SonyFlowTest.assertPhoto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import host.Engine;
import java.io.File;
import java.nio.file.Files;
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
import sim.SimMtpDeviceShadow;
import sim.StandardOps;

/** Cameras over android.mtp.MtpDevice (any other vendor, and Sony's card mode): connect, photos, the card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SimConnectionShadow.class, SimMtpDeviceShadow.class})
public class MtpFlowTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Engine engine = new Engine(context);
    // Holds the list returned by listen; it keeps filling as the engine delivers events, and
    // awaitLog scans it.
    private final List<Map<String, Object>> events;

    public MtpFlowTest() {
        engine.attach(new CameraSession(context));
        events = engine.listen(EVENT_CHANNEL);
    }

    @After
    public void detach() {
        engine.detach();
    }

    private SimCamera camera(int vendorId, boolean foldersOnly) {
        // The camera is plugged with permission already granted, and the flag is passed to
        // StandardOps unchanged.
        return new SimCamera(vendorId, 1, "maker", "Cam", new StandardOps(foldersOnly)).plug(context, true);
    }

    private Engine.Reply call(String method, Object arguments) {
        return engine.call(METHOD_CHANNEL, method, arguments);
    }

    private Engine.Reply connect(SimCamera cam) {
        return call("connect", Map.of("name", cam.device.getDeviceName()));
    }

    private void awaitLog(String msg) {
        // Pumps in 100 ms steps at most 150 times, about 15 s in all, then fails with the missing
        // message as the assertion text.
        for (int i = 0; i < 150 && events.stream().noneMatch(e -> msg.equals(e.get("msg"))); i++) engine.pump(100);
        assertNotNull(msg, events.stream().filter(e -> msg.equals(e.get("msg"))).findFirst().orElse(null));
    }

    @Test
    public void newPhotosComeThroughEventsAndOneFailingThreeTimesIsGivenUp() throws Exception {
        SimCamera cam = camera(1227, false);
        cam.addObject("OLD.JPG", 0, new byte[]{1}, null);
        assertEquals("success", connect(cam).kind);
        assertEquals("Cam", engine.awaitEvent(EVENT_CHANNEL, "connected", 2000).get("product"));
        // Objects already on the card at connect are skipped rather than imported, as this log
        // line reports.
        awaitLog("已连接 Cam：1 个存储，存量 3 个对象已跳过");
        int h = cam.takePhoto("NEW.JPG", new byte[]{7, 8, 9});
        assertPhoto(engine, "NEW.JPG", new byte[]{7, 8, 9});
        // The event log line shows the new object's handle as eight hex digits; for example,
        // handle 5 prints as 0x00000005.
        awaitLog(String.format("相机事件 0x4002（参数 0x%08X）", h));
        // GetObject (0x1009) is refused from here on, so every download of BAD.JPG fails.
        cam.refuse(0x1009, SimCamera.DEVICE_BUSY);
        int bad = cam.takePhoto("BAD.JPG", new byte[]{1});
        // takePhoto raises one object-added event and these two raise more, which makes up the
        // three failed attempts that the give-up log counts.
        cam.raiseEvent(StandardOps.OBJECT_ADDED, bad);
        cam.raiseEvent(StandardOps.OBJECT_ADDED, bad);
        awaitLog("BAD.JPG 导入失败 3 次，放弃");
        // No photo entry is left in the listened events, so BAD.JPG never arrived.
        assertFalse(events.stream().anyMatch(e -> "photo".equals(e.get("type"))));
    }

    @Test
    public void storagePollFindsPhotosWhenEventsFail() throws Exception {
        SimCamera cam = camera(1227, true);
        // The event channel fails on this camera, so new photos must be found by polling storage.
        cam.eventsFail = true;
        cam.addObject("OLD.JPG", 0, new byte[]{1}, null);
        connect(cam);
        awaitLog("事件通道不可用（IOException），改靠轮询");
        cam.takePhoto("NEW.JPG", new byte[]{4, 2});
        assertPhoto(engine, "NEW.JPG", new byte[]{4, 2});
    }

    @Test
    public void cardIsListedThumbnailedImportedAndDeletedOverMtp() throws Exception {
        SimCamera cam = camera(1972, true);
        int a = cam.addObject("A.JPG", 1700000000, new byte[]{1, 2, 3}, new byte[]{9});
        int sub = cam.addObject(SimCamera.STORAGE, cam.photoFolder, SimCamera.FOLDER, "SUB", 0, new byte[0], null);
        int b = cam.addObject(SimCamera.STORAGE, sub, SimCamera.JPEG, "B.JPG", 1700000100, new byte[]{4}, null);
        // The raw file and the folder itself stay out of the listing, while B.JPG is found inside
        // the subfolder.
        cam.addObject(SimCamera.STORAGE, sub, 0xB103, "C.RAF", 0, new byte[]{5}, null);
        connect(cam);
        assertEquals(List.of(
                Map.of("handle", a, "name", "A.JPG", "size", 3L, "taken", 1700000000000L),
                Map.of("handle", b, "name", "B.JPG", "size", 1L, "taken", 1700000100000L)), call("listCard", null).result);
        // The thumbnail is the fourth argument given to addObject for A.JPG.
        assertArrayEquals(new byte[]{9}, (byte[]) call("cardThumb", Map.of("handle", a)).result);
        Map<?, ?> imported = (Map<?, ?>) call("importFromCard", Map.of("handles", List.of(b))).result;
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File((String) imported.get(b)).toPath()));
        assertEquals(List.of(a), call("deleteOnCard", Map.of("handles", List.of(a))).result);
        assertFalse(cam.objects.containsKey(a));
    }

    @Test
    public void sonyRefusingTheRemoteSessionFallsBackToCardMode() {
        // The session is held already (the camera is in MTP mode): Sony's OpenSession is refused.
        SimCamera sony = camera(1356, false);
        // OpenSession is answered with the scripted values {9}, which the plug-in takes as the
        // refusal described above.
        sony.answerStandard(0x1002, new int[]{9});
        int a = sony.addObject("DSC1.JPG", 0, new byte[]{1, 2}, null);
        assertEquals("success", connect(sony).kind);
        assertNotNull(engine.awaitEvent(EVENT_CHANNEL, "cardMode", 2000));
        assertEquals(List.of(Map.of("handle", a, "name", "DSC1.JPG", "size", 2L, "taken", 0L)), call("listCard", null).result);
        SimCamera empty = camera(1356, false);
        empty.answerStandard(0x1002, new int[]{9});
        // With no storage, card mode cannot stand in, so the connect fails.
        empty.storages.clear();
        assertEquals("sony_fail", connect(empty).code);
    }
}
