/*
 * Tests the static parsers and builders of the PTP layer without a device: command and data
 * containers, JPEG recognition, DeviceInfo name and operation lists, string fields, date-times,
 * int arrays and a vendor's ObjectInfo. The private builders deviceInfo and objectInfo write
 * little-endian buffers in the layout the parsers read.
 */
package camera.ptp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.mtp.MtpConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import kotlin.Pair;
import org.junit.Test;

public class PtpParsingTest {
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void commandContainerIsLittleEndianWithParamsThenData() {
        // The header is length, type, code and transaction id (4, 2, 2 and 4 bytes). Here that is
        // 16 bytes, type 1 for a command, 0x1002 as 02 10 and transaction 7, followed by parameter
        // 1.
        assertArrayEquals(new byte[]{16, 0, 0, 0, 1, 0, 0x02, 0x10, 7, 0, 0, 0, 1, 0, 0, 0},
                PtpCamera.buildPacket(1, 0x1002, 7, new int[]{1}, null));
        byte[] withData = PtpCamera.buildPacket(2, 0x9207, 3, new int[0], new byte[]{9, 8});
        // A data container has type 2 and no parameters, so 12 header bytes plus 2 data bytes give
        // a length of 14.
        assertEquals(14, withData.length);
        assertEquals(14, withData[0]);
        assertArrayEquals(new byte[]{9, 8}, Arrays.copyOfRange(withData, 12, 14));
    }

    @Test
    public void jpegIsKnownByFormatOrByName() {
        ObjectInfo exif = new ObjectInfo(1, MtpConstants.FORMAT_EXIF_JPEG, 10, "IMG_1.ARW");
        ObjectInfo namedJpg = new ObjectInfo(2, MtpConstants.FORMAT_UNDEFINED, 10, "img_2.jpg");
        ObjectInfo raw = new ObjectInfo(3, MtpConstants.FORMAT_UNDEFINED, 10, "IMG_3.NEF");
        ObjectInfo jpeg = new ObjectInfo(4, MtpConstants.FORMAT_UNDEFINED, 10, "IMG_4.JPEG");
        // An object counts as JPEG if its format is Exif-JPEG, even on an .ARW name, or if its
        // name ends in .jpg in any case. Names ending in .JPEG or .NEF do not count.
        for (ObjectInfo o : new ObjectInfo[]{exif, namedJpg}) {
            assertTrue(PtpCamera.isJpeg(o));
            assertTrue(PtpCamera2.isSupportedPhoto(o));
            assertTrue(NikonDevice.isJpegObject(o));
        }
        for (ObjectInfo o : new ObjectInfo[]{raw, jpeg}) {
            assertFalse(PtpCamera.isJpeg(o));
            assertFalse(PtpCamera2.isSupportedPhoto(o));
            assertFalse(NikonDevice.isJpegObject(o));
        }
    }

    /** DeviceInfo with an empty extension string, the given operations, four empty arrays, a manufacturer and a model. */
    private static byte[] deviceInfo(int[] ops, String manufacturer, String model) {
        // The size adds 8 skipped bytes, 1 extension length, 2 functional mode, 4 for the count
        // plus 2 per op, 16 for the four empty arrays, 2 string length bytes and 2 per character.
        ByteBuffer b = le(11 + 4 + ops.length * 2 + 16 + 2 + (manufacturer.length() + model.length()) * 2);
        // The first 8 bytes stay zero, and the fields are written starting at the extension
        // string.
        b.position(8);
        b.put((byte) 0);
        b.putShort((short) 0);
        b.putInt(ops.length);
        for (int op : ops) b.putShort((short) op);
        for (int k = 0; k < 4; k++) b.putInt(0);
        // String lengths count only the characters, with no terminator.
        b.put((byte) manufacturer.length());
        for (char c : manufacturer.toCharArray()) b.putShort((short) c);
        b.put((byte) model.length());
        for (char c : model.toCharArray()) b.putShort((short) c);
        return b.array();
    }

    @Test
    public void deviceInfoGivesModelAndOperations() {
        byte[] info = deviceInfo(new int[]{0x1001, 0x9116}, "Maker", "Model");
        assertEquals("Model", EosDevice.parseDeviceName(info));
        assertEquals(new HashSet<>(Arrays.asList(0x1001, 0x9116)), EosDevice.parseOperationCodes(info));
        // A buffer that is too short and an empty model both give the fallback name.
        assertEquals("未知机型", EosDevice.parseDeviceName(new byte[10]));
        assertEquals("未知机型", EosDevice.parseDeviceName(deviceInfo(new int[0], "Maker", "")));
        assertEquals(Collections.emptySet(), EosDevice.parseOperationCodes(new byte[4]));
    }

    @Test
    public void stringsStopAtNulAndFieldsReportTheNextOffset() {
        byte[] ascii = "IMG_1.JPG\0rest".getBytes();
        assertEquals("IMG_1.JPG", EosDevice.readString(ascii, 0, 100));
        // The third argument caps the length read, so 3 gives IMG.
        assertEquals("IMG", EosDevice.readString(ascii, 0, 3));

        ByteBuffer b = le(30);
        b.position(10);
        b.put((byte) 5);
        for (char c : "AB\0CD".toCharArray()) b.putShort((short) c);
        // Count 5 at offset 10 has a NUL inside: the NUL is dropped, giving ABCD, and the next
        // offset is 10 + 1 + 5 * 2 = 21.
        assertEquals(new Pair<>("ABCD", 21), EosDevice.readStringField(10, b.array()));
        // A zero count still consumes its length byte, so the next offset is 1.
        assertEquals(new Pair<>("", 1), EosDevice.readStringField(0, new byte[1]));
    }

    @Test
    public void dateTimeReadsFifteenCharactersInLocalTime() throws Exception {
        long expected = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20240102030405").getTime() / 1000L;
        // Only the first 15 characters, 20240102T030405, are read, as local time in seconds; the
        // +0800 suffix is ignored.
        assertEquals(expected, EosDevice.parseDateTime("20240102T030405.0+0800"));
        // Unparsable text gives 0.
        assertEquals(0L, EosDevice.parseDateTime("yesterday"));
    }

    @Test
    public void intArraysAreClampedToTheData() {
        ByteBuffer b = le(12);
        b.putInt(100).putInt(0x10001).putInt(-1);
        // The count of 100 is clamped to the two ints present after it.
        assertEquals(Arrays.asList(0x10001, -1), EosDevice.parseIntArray(b.array()));
        // A negative count and null input both give an empty list.
        assertEquals(Collections.emptyList(), EosDevice.parseIntArray(le(8).putInt(-3).array()));
        assertEquals(Collections.emptyList(), EosDevice.parseIntArray(null));
    }

    private static byte[] objectInfo(int format, int size, String name, int count) {
        // Writes the format at offset 4, the size at 8, the name length byte at 52 and the UTF-16
        // name from 53, with two zero bytes after the name.
        ByteBuffer b = le(53 + name.length() * 2 + 2);
        b.putShort(4, (short) format);
        b.putInt(8, size);
        b.put(52, (byte) count);
        b.position(53);
        for (char c : name.toCharArray()) b.putShort((short) c);
        return b.array();
    }

    @Test
    public void panasonicObjectInfoParsesFormatSizeAndName() {
        ObjectInfo o = PtpCamera2.parseObjectInfo(7, objectInfo(MtpConstants.FORMAT_EXIF_JPEG, 123456, "P100.JPG", 9));
        assertEquals(7, o.handle);
        assertEquals(MtpConstants.FORMAT_EXIF_JPEG, o.format);
        assertEquals(123456, o.size);
        assertEquals("P100.JPG", o.name);
        // An empty name falls back to a name built from the handle, here 8.
        assertEquals("PANA_8.JPG", PtpCamera2.parseObjectInfo(8, objectInfo(MtpConstants.FORMAT_EXIF_JPEG, 1, "", 0)).name);
        assertNull(PtpCamera2.parseObjectInfo(9, new byte[53]));
        // A name length of 40 runs past this 57-byte buffer, so the parse gives null.
        assertNull(PtpCamera2.parseObjectInfo(9, objectInfo(MtpConstants.FORMAT_EXIF_JPEG, 1, "A", 40)));
    }
}
