// Part of the simulated USB PTP camera (a device, not rebuilt): Robolectric shadow of android.mtp.MtpDevice that answers from the SimCamera of the device it was made for.
package sim;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.mtp.MtpObjectInfo;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Installed with {@code @Config(shadows = {SimConnectionShadow.class, SimMtpDeviceShadow.class})}.
 * Each call is one operation sent to SimCamera.of(device) ({@link SimCamera#transact}); a refused
 * operation fails the call the way MtpDevice reports it (null or false). open fails without a
 * plugged, answering camera or when OpenSession is refused (a session already open is taken over,
 * as the platform does). readEvent takes the camera's events (the connection given to open must be
 * shadowed by SimConnectionShadow) and blocks until one comes or the signal is cancelled.
 */
@Implements(MtpDevice.class)
public class SimMtpDeviceShadow {
    @RealObject
    private MtpDevice real;
    private UsbDeviceConnection connection;

    /** The camera, while it answers. */
    private SimCamera camera() {
        SimCamera c = SimCamera.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
        return c != null && c.answering() ? c : null;
    }

    /** The operation's reply, or null when it failed (no camera, or a response other than OK). */
    private SimCamera.Reply call(int op, int... params) {
        SimCamera c = camera();
        SimCamera.Reply r = c == null || connection == null ? null : c.transact(op, params);
        return r != null && r.code == SimCamera.OK ? r : null;
    }

    private static int[] ints(SimCamera.Reply r) {
        if (r == null || r.data == null) return null;
        ByteBuffer b = ByteBuffer.wrap(r.data).order(ByteOrder.LITTLE_ENDIAN);
        int[] out = new int[b.getInt(0)];
        for (int i = 0; i < out.length; i++) out[i] = b.getInt(4 + 4 * i);
        return out;
    }

    @Implementation
    protected boolean open(UsbDeviceConnection connection) {
        SimCamera c = camera();
        if (c == null) return false;
        int code = c.transact(0x1002, 1).code;
        if (code != SimCamera.OK && code != SimCamera.SESSION_ALREADY_OPEN) return false;
        this.connection = connection;
        return true;
    }

    @Implementation
    protected void close() {
        if (connection == null) return;
        call(0x1003);
        connection.close();
        connection = null;
    }

    @Implementation
    protected int[] getStorageIds() {
        return ints(call(0x1004));
    }

    @Implementation
    protected int[] getObjectHandles(int storageId, int format, int objectHandle) {
        return ints(call(0x1007, storageId, format, objectHandle));
    }

    @Implementation
    protected MtpObjectInfo getObjectInfo(int objectHandle) {
        SimCamera c = camera();
        SimCamera.Obj o = c == null || call(0x1008, objectHandle) == null ? null : c.objects.get(objectHandle);
        if (o == null) return null;
        return new MtpObjectInfo.Builder().setObjectHandle(o.handle).setStorageId(o.storage)
                .setFormat(o.format).setParent(o.parent).setName(o.name).setCompressedSize(o.bytes.length)
                .setDateCreated(o.captured * 1000).setDateModified(o.captured * 1000)
                .setThumbFormat(o.thumb != null ? SimCamera.JPEG : 0)
                .setThumbCompressedSize(o.thumb != null ? o.thumb.length : 0)
                .setAssociationType(o.format == SimCamera.FOLDER ? MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER : 0).build();
    }

    @Implementation
    protected boolean importFile(int objectHandle, ParcelFileDescriptor descriptor) {
        SimCamera.Reply r = call(0x1009, objectHandle);
        if (r == null) return false;
        try {
            new FileOutputStream(descriptor.getFileDescriptor()).write(r.data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected byte[] getThumbnail(int objectHandle) {
        SimCamera.Reply r = call(0x100A, objectHandle);
        return r == null ? null : r.data;
    }

    @Implementation
    protected boolean deleteObject(int objectHandle) {
        return call(0x100B, objectHandle) != null;
    }

    @Implementation
    protected MtpEvent readEvent(CancellationSignal signal) throws IOException {
        byte[] buf = new byte[64];
        while (true) {
            if (signal != null) signal.throwIfCanceled();
            SimCamera c = camera();
            UsbDeviceConnection conn = connection;
            if (c == null || conn == null || c.eventsFail) throw new IOException("Failed to read event");
            SimConnectionShadow pipe = Shadow.extract(conn);
            if (pipe.isClosed()) throw new IOException("Failed to read event");
            int n = c.readEvent(pipe, buf, 0, buf.length, 200);
            if (n >= 12) {
                ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
                MtpEvent e = ReflectionHelpers.callConstructor(MtpEvent.class);
                ReflectionHelpers.setField(e, "mEventCode", b.getShort(6) & 0xFFFF);
                ReflectionHelpers.setField(e, "mParameter1", n >= 16 ? b.getInt(12) : 0);
                return e;
            }
        }
    }
}
