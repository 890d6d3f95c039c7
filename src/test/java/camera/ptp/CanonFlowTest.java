/*
 * Drives the plug-in end to end against a simulated camera with its own operation set, through the
 * host Engine's method and event channels, under Robolectric with the connection shadowed. JUnit
 * builds a new instance per test, so each test gets a fresh engine and simulator, and the @Before
 * method attaches a session and listens before the test body runs. The tests cover connecting,
 * live photos, listing, thumbnailing, importing and deleting card files, listing through standard
 * operations, a refused OpenSession and a camera that goes silent.
 */
package camera.ptp;

import static camera.ptp.CameraSession.EVENT_CHANNEL;
import static camera.ptp.CameraSession.METHOD_CHANNEL;
import static camera.ptp.SonyFlowTest.assertNoPhotoBefore;
import static camera.ptp.SonyFlowTest.assertPhoto;
import static camera.ptp.SonyFlowTest.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import host.Engine;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sim.CanonOps;
import sim.SimCamera;
import sim.SimConnectionShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimConnectionShadow.class)
public class CanonFlowTest {
    Context ctx = RuntimeEnvironment.getApplication();
    Engine engine = new Engine(ctx);
    SimCamera cam = new SimCamera(1193, 0x3294, "Canon Inc.", "Canon EOS R", new CanonOps());

    /** A JPEG whose Exif IFD1 points at an embedded thumbnail. */
    static byte[] jpegWithThumb(byte[] thumb) {
        // Builds an APP1 Exif segment by hand. The TIFF block is 8 header bytes, an empty IFD0 of
        // 6 bytes and a two-entry IFD1 of 30 bytes, so the thumbnail starts at TIFF offset 44,
        // which is the value of tag 0x201. The 64 + thumb bytes allocated exceed the 61 + thumb
        // written, and copyOf trims the result to position.
        ByteBuffer b = ByteBuffer.allocate(64 + thumb.length).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the SOI and APP1 markers, then the big-endian segment length 2 + 6 + 44 + thumb =
        // 52 + thumb. The high byte is written as zero, so thumb must stay at most 203 bytes; the
        // 150 used here gives 202.
        b.put(new byte[]{-1, -40, -1, -31}).put((byte) 0).put((byte) (52 + thumb.length)).put("Exif\0\0".getBytes());
        b.put(new byte[]{'I', 'I', 42, 0}).putInt(8).putShort((short) 0).putInt(14); // IFD0: no entries, IFD1 at 14
        // Writes two LONG entries with count 1: the thumbnail offset (0x201) and its length
        // (0x202). A zero next-IFD offset follows.
        b.putShort((short) 2).putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(44)
                .putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0);
        // After the thumbnail, a short SOS segment and the EOI marker close the file.
        b.put(thumb).put(new byte[]{-1, -38, 7, -1, -39});
        return Arrays.copyOf(b.array(), b.position());
    }

    @Before
    public void attach() {
        engine.attach(new CameraSession(ctx));
        engine.listen(EVENT_CHANNEL);
    }

    Engine.Reply call(String method, Object args) {
        return engine.call(METHOD_CHANNEL, method, args);
    }

    @Test
    public void connectPhotoCardAndDisconnect() throws Exception {
        byte[] thumb = jpeg(150);
        byte[] onCard = jpegWithThumb(thumb);
        // The card holds this JPEG and a raw companion in the same folder, but listCard later
        // returns only the two JPEGs.
        int h = cam.addObject("IMG_0001.JPG", 1_700_000_000L, onCard, null);
        cam.addObject(SimCamera.STORAGE, cam.photoFolder, 0xB108, "IMG_0001.CR3", 1_700_000_000L, new byte[64], null);
        cam.plug(ctx, true);

        Engine.Reply r = call("connect", Map.of("name", cam.device.getDeviceName()));
        assertEquals("Canon EOS R", ((Map<?, ?>) r.result).get("product"));
        assertNotNull(engine.awaitEvent(EVENT_CHANNEL, "connected", 15000));
        assertEquals(cam.device.getDeviceName(), ((Map<?, ?>) call("connect", null).result).get("name"));
        // The second connect, with no name, answers from the open connection, so OpenSession
        // (0x1002) went out only once.
        assertEquals(1, cam.received().stream().filter(op -> op == 0x1002).count());

        byte[] shot = jpeg(70_000);
        cam.takePhoto("IMG_0002.JPG", shot);
        assertPhoto(engine, "IMG_0002.JPG", shot);

        List<?> card = (List<?>) call("listCard", null).result;
        assertEquals(2, card.size());
        // taken is reported in milliseconds: 1_700_000_000 seconds becomes 1_700_000_000_000.
        assertEquals(Map.of("handle", h, "name", "IMG_0001.JPG", "size", (long) onCard.length, "taken", 1_700_000_000_000L), card.get(0));
        // cardThumb returns the bytes that IFD1 points at inside the card file.
        assertArrayEquals(thumb, (byte[]) call("cardThumb", Map.of("handle", h)).result);
        String path = (String) ((Map<?, ?>) call("importFromCard", Map.of("handles", List.of(h))).result).get(h);
        assertArrayEquals(onCard, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of(h), call("deleteOnCard", Map.of("handles", List.of(h))).result);
        assertFalse(cam.objects.containsKey(h));
        // A chunk refused partway: the photo fails instead of arriving cut short
        cam.refuse(CanonOps.GET_PARTIAL_OBJECT, SimCamera.DEVICE_BUSY, 1);
        cam.takePhoto("IMG_0003.JPG", jpeg(600_000));
        assertNoPhotoBefore(engine, "IMG_0003.JPG 取图失败");

        // A capture trigger is refused on this camera with an error code.
        assertEquals("no_sony", call("triggerCapture", null).code);
        assertEquals("success", call("disconnect", null).kind);
        // The session was closed, so the same camera connects again without an unplug.
        assertEquals("Canon EOS R", ((Map<?, ?>) call("connect", null).result).get("product"));
    }

    @Test
    public void cardIsListedThroughStandardOperationsWhenCanonsOwnAreRefused() {
        int h = cam.addObject("IMG_0003.JPG", 1_700_000_000L, jpeg(100), null);
        cam.plug(ctx, true);
        call("connect", null);
        // These are refused only after connecting, so only the listing has to find another route.
        cam.refuse(CanonOps.GET_STORAGE_IDS, SimCamera.NOT_SUPPORTED);
        cam.refuse(CanonOps.GET_OBJECT_INFO_EX, SimCamera.NOT_SUPPORTED);
        List<?> card = (List<?>) call("listCard", null).result;
        assertEquals(List.of(h), card.stream().map(photo -> ((Map<?, ?>) photo).get("handle")).collect(Collectors.toList()));
        // The listing goes through GetStorageIDs, GetObjectHandles and GetObjectInfo (0x1004,
        // 0x1007, 0x1008).
        assertTrue(cam.received().containsAll(List.of(0x1004, 0x1007, 0x1008)));
    }

    @Test
    public void refusedOpenSessionIsAnErrorNamingTheCode() {
        cam.plug(ctx, true).refuse(0x1002, SimCamera.DEVICE_BUSY);
        Engine.Reply r = call("connect", null);
        assertEquals("eos_fail", r.code);
        // DEVICE_BUSY is 0x2019, and the error message has to carry that code in hex.
        assertTrue(r.message, r.message.contains("0x2019"));
    }

    @Test
    public void cameraThatStopsAnsweringIsTornDown() {
        cam.plug(ctx, true);
        call("connect", null);
        cam.stopAnswering();
        Map<String, Object> gone = engine.awaitEvent(EVENT_CHANNEL, "disconnected", 15000);
        assertNotNull(gone);
        // A teardown caused by silence carries no unplugged key, unlike a physical unplug.
        assertFalse(gone.containsKey("unplugged"));
    }
}
