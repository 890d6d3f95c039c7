// Part of the simulated USB PTP camera (a device, not rebuilt): Robolectric shadow of UsbDeviceConnection that routes a connection's transfers to its SimCamera.
package sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installed with {@code @Config(shadows = SimConnectionShadow.class)}: bulk OUT, bulk IN, interrupt
 * IN and control transfers go to the SimCamera plugged in under the connection's device. Without
 * a camera, or once closed, every transfer fails (-1). Read it with {@code Shadow.extract(conn)}.
 */
@Implements(UsbDeviceConnection.class)
public class SimConnectionShadow {
    @RealObject
    private UsbDeviceConnection real;
    volatile boolean closed = false;

    public SimCamera camera() {
        return SimCamera.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
    }

    public boolean isClosed() {
        return closed;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !closed && camera() != null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return !closed && camera() != null;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        SimCamera c = camera();
        return closed || c == null ? -1 : c.control(requestType, request, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SimCamera c = camera();
        if (closed || c == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return c.writeBulk(buffer, offset, length);
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) return c.readEvent(this, buffer, offset, length, timeout);
        return c.readBulk(this, buffer, offset, length, timeout);
    }

    @Implementation
    protected void close() {
        closed = true;
        SimCamera c = camera();
        if (c != null) c.wake();
    }
}
