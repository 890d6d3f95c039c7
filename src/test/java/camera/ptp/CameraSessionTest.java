/*
 * Tests CameraSession's failure counting and its USB device description, plus the
 * CallbackDispatcher kinds that format hex numbers and USB devices. Each device is built with
 * UsbDevice.Builder from one configuration holding the listed interface classes, so each test
 * chooses which USB classes the device exposes.
 */
package camera.ptp;

import static android.hardware.usb.UsbConstants.USB_CLASS_MASS_STORAGE;
import static android.hardware.usb.UsbConstants.USB_CLASS_STILL_IMAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import app.internal.CallbackDispatcher;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {
    /**
     * Uses a fixed device path, which describeCameraDevice reports back as name.
     */
    static UsbDevice device(int vendorId, String product, int... interfaceClasses) {
        return device("/dev/bus/usb/001/002", vendorId, product, interfaceClasses);
    }

    /**
     * Gives the device one interface per class listed, numbered from 0, in a single configuration.
     * The product id is fixed at 0x0123, which is why it appears in the formatted strings below.
     */
    static UsbDevice device(String name, int vendorId, String product, int... interfaceClasses) {
        UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
        for (int i = 0; i < interfaceClasses.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "if" + i, interfaceClasses[i], 1, 1);
        }
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 250);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, 0x0123, 0, 0, 0, "maker", product, "1.00",
                new UsbConfiguration[]{config}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    @Test
    public void thirdFailureIgnoresTheHandle() {
        CameraSession session = new CameraSession(RuntimeEnvironment.getApplication());
        // The first two failures for a handle return false. The third returns true, moves the
        // handle into the ignored set and drops its count.
        assertFalse(session.recordFailure(5));
        assertFalse(session.recordFailure(5));
        assertTrue(session.recordFailure(5));
        assertTrue(session.getIgnoredHandles().contains(5));
        assertFalse(session.getFailCounts().containsKey(5));
        // A fourth failure returns false, since the handle is already ignored.
        assertFalse(session.recordFailure(5));
    }

    @Test
    public void massStorageOnlyCameraIsDescribedWithItsUsbMode() {
        // A recognised vendor id with only a mass-storage interface and no product name yields a
        // brand, a mode string and a product built from the brand, with the device path as name.
        Map<String, String> sony = CameraSession.describeCameraDevice(device(1356, null, USB_CLASS_MASS_STORAGE));
        assertEquals("索尼", sony.get("brand"));
        assertEquals("PC遥控", sony.get("mode"));
        assertEquals("索尼相机", sony.get("product"));
        assertEquals("/dev/bus/usb/001/002", sony.get("name"));
        // A product name reported by the device is used unchanged.
        assertEquals("EOS R", CameraSession.describeCameraDevice(device(1193, "EOS R", USB_CLASS_MASS_STORAGE)).get("product"));
        // A still-image interface, whether alone or alongside mass storage, gives null, and so
        // does an unrecognised vendor id.
        assertNull(CameraSession.describeCameraDevice(device(1356, null, USB_CLASS_MASS_STORAGE, USB_CLASS_STILL_IMAGE)));
        assertNull(CameraSession.describeCameraDevice(device(1356, null, USB_CLASS_STILL_IMAGE)));
        assertNull(CameraSession.describeCameraDevice(device(0x1234, null, USB_CLASS_MASS_STORAGE)));
    }

    @Test
    public void dispatcherFormatsHexAndUsbDevices() {
        // Kind 12 writes 0x followed by eight uppercase hex digits. Kind 13 writes the eight
        // digits without the prefix, so -1 shows as all F.
        assertEquals("0x000000FF", new CallbackDispatcher(12).invoke(255));
        assertEquals("FFFFFFFF", new CallbackDispatcher(13).invoke(-1));
        UsbDevice unnamed = device(0x4A9, null, USB_CLASS_STILL_IMAGE, USB_CLASS_STILL_IMAGE, USB_CLASS_MASS_STORAGE);
        // Kind 14 prints a fallback label when no product name is set, then the vendor and product
        // ids in hex, then the interface classes joined by "/". Classes 6, 6 and 8 print as 6/8,
        // so repeats appear once. Kind 16 uses the product name instead, and with no interfaces
        // the class list is empty.
        assertEquals("未知设备(0x04A9:0x0123 接口类 6/8)", new CallbackDispatcher(14).invoke(unnamed));
        assertEquals("Cam(0x04A9:0x0123 接口类 )", new CallbackDispatcher(16).invoke(device(0x4A9, "Cam")));
        // Kind 15 gives just the product name, or the fallback label when there is none.
        assertEquals("相机", new CallbackDispatcher(15).invoke(unnamed));
        assertEquals("Cam", new CallbackDispatcher(15).invoke(device(0x4A9, "Cam")));
    }
}
