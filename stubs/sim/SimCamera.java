// Stand-in for a USB PTP camera (a device, not rebuilt): a simulated still-image camera reached through the real Android USB classes under Robolectric via SimConnectionShadow.
package sim;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * A PTP camera kept as plain state: storages, objects, the open session, a
 * set of refused operations, an unplugged (or no longer answering) flag, pending interrupt events.
 * It answers the PTP containers that SimConnectionShadow hands it: commands on bulk OUT, data and
 * responses on bulk IN, events on the interrupt IN endpoint, and the still-image class requests on
 * control.
 */
public final class SimCamera {
    public static final int OK = 0x2001, SESSION_NOT_OPEN = 0x2003, NOT_SUPPORTED = 0x2005,
            INVALID_STORAGE = 0x2008, INVALID_HANDLE = 0x2009, NO_THUMBNAIL = 0x2010,
            DEVICE_BUSY = 0x2019, INVALID_PARAMETER = 0x201D, SESSION_ALREADY_OPEN = 0x201E;
    public static final int FOLDER = 0x3001, JPEG = 0x3801;
    public static final int STORAGE = 0x00010001;
    /** Operations answered by the camera itself, whatever the vendor. */
    public static final int[] STANDARD_OPS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B};

    /** One object on a storage: a file (bytes given by the caller) or a folder. */
    public static final class Obj {
        public final int handle, storage, parent, format;
        public final String name;
        /** Capture time, seconds since the epoch. */
        public final long captured;
        public final byte[] bytes, thumb;

        Obj(int handle, int storage, int parent, int format, String name, long captured, byte[] bytes, byte[] thumb) {
            this.handle = handle;
            this.storage = storage;
            this.parent = parent;
            this.format = format;
            this.name = name;
            this.captured = captured;
            this.bytes = bytes;
            this.thumb = thumb;
        }
    }

    /** What one operation carries back: response code and parameters, and the data phase (null for none). */
    public static final class Reply {
        public final int code;
        public final int[] params;
        public final byte[] data;

        public Reply(int code, byte[] data, int... params) {
            this.code = code;
            this.data = data;
            this.params = params;
        }
    }

    private static final Map<String, SimCamera> PLUGGED = new HashMap<>();
    private static int devices = 0;

    public final int vendorId, productId;
    public final String manufacturer, product, serial;
    public final VendorOps ops;
    public final UsbDevice device;
    public final List<Integer> storages = new ArrayList<>();
    public final Map<Integer, Obj> objects = new LinkedHashMap<>();
    /** Where takePhoto and addObject(name, …) put files: DCIM/100SIMCM on the first storage. */
    public final int photoFolder;
    private int nextHandle = 1;
    private int session = 0;
    private final Map<Integer, Integer> refused = new HashMap<>();
    private final Map<Integer, Integer> answeredBeforeRefusal = new HashMap<>();
    private final List<Integer> received = new ArrayList<>();
    private boolean unplugged = false;
    /** Set: reads of events through MtpDevice fail (a stalled interrupt pipe). */
    public volatile boolean eventsFail = false;
    private final ArrayDeque<byte[]> events = new ArrayDeque<>();
    private final ArrayDeque<byte[]> bulkIn = new ArrayDeque<>();
    private int headRead = 0;
    private byte[] command = null;
    private ByteArrayOutputStream dataOut = null;
    private int dataLeft = 0;
    private Context context;

    public SimCamera(int vendorId, int productId, String manufacturer, String product, VendorOps ops) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.manufacturer = manufacturer;
        this.product = product;
        this.ops = ops;
        int n = ++devices;
        serial = "SIM" + n;
        UsbInterface iface = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        iface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)});
        UsbConfiguration config = new UsbConfiguration(1, "PTP", 0x80, 250);
        config.setInterfaces(new UsbInterface[]{iface});
        device = new UsbDevice.Builder(String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", n + 1), vendorId, productId,
                0, 0, 0, manufacturer, product, "1.00", new UsbConfiguration[]{config}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        storages.add(STORAGE);
        int dcim = addObject(STORAGE, 0, FOLDER, "DCIM", 0, new byte[0], null);
        photoFolder = addObject(STORAGE, dcim, FOLDER, "100SIMCM", 0, new byte[0], null);
    }

    /** The camera behind a connection's device, if one is plugged in under its name. */
    public static synchronized SimCamera of(UsbDevice d) {
        return d == null ? null : PLUGGED.get(d.getDeviceName());
    }

    /** Plugs the camera into the UsbManager shadow, with or without the app's permission. */
    public SimCamera plug(Context context, boolean granted) {
        this.context = context;
        synchronized (SimCamera.class) {
            PLUGGED.put(device.getDeviceName(), this);
        }
        ReflectionHelpers.callInstanceMethod(Shadow.extract(context.getSystemService(Context.USB_SERVICE)),
                "addOrUpdateUsbDevice", ClassParameter.from(UsbDevice.class, device), ClassParameter.from(boolean.class, granted));
        return this;
    }

    // ---------- what a caller does to the camera ----------

    /** Adds an object; returns its handle. */
    public synchronized int addObject(int storage, int parent, int format, String name, long captured, byte[] bytes, byte[] thumb) {
        int h = nextHandle++;
        objects.put(h, new Obj(h, storage, parent, format, name, captured, bytes, thumb));
        return h;
    }

    /** A JPEG already on the card, in the photo folder. */
    public int addObject(String name, long captured, byte[] bytes, byte[] thumb) {
        return addObject(STORAGE, photoFolder, JPEG, name, captured, bytes, thumb);
    }

    /** The shutter is pressed: the photo is stored and the vendor's event raised. Returns its handle. */
    public int takePhoto(String name, byte[] bytes) {
        Obj o;
        synchronized (this) {
            o = objects.get(addObject(name, System.currentTimeMillis() / 1000, bytes, null));
        }
        ops.photoTaken(this, o);
        return o.handle;
    }

    /** From now on the operation is answered with this response code. */
    public synchronized void refuse(int op, int responseCode) {
        refuse(op, responseCode, 0);
    }

    /** As refuse, once the operation has been answered `after` more times. */
    public synchronized void refuse(int op, int responseCode, int after) {
        refused.put(op, responseCode);
        answeredBeforeRefusal.put(op, after);
    }

    /** The camera stops answering: the session is lost and every transfer fails from now on; it stays plugged in. */
    public synchronized void stopAnswering() {
        unplugged = true;
        session = 0;
        notifyAll();
    }

    /** The cable is pulled: as stopAnswering, and the device leaves the UsbManager and detach is broadcast. */
    public void unplug() {
        stopAnswering();
        synchronized (SimCamera.class) {
            PLUGGED.remove(device.getDeviceName());
        }
        if (context != null) {
            ReflectionHelpers.callInstanceMethod(Shadow.extract(context.getSystemService(Context.USB_SERVICE)),
                    "removeUsbDevice", ClassParameter.from(UsbDevice.class, device));
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
    }

    /** Queues an event container for the interrupt endpoint. */
    public synchronized void raiseEvent(int code, int... params) {
        events.add(container(4, code, 0, null, params));
        notifyAll();
    }

    /** Operation codes received so far, in order. */
    public synchronized List<Integer> received() {
        return new ArrayList<>(received);
    }

    public synchronized int session() {
        return session;
    }

    /** Objects with the given storage (-1 for all) and parent (0 for all, -1 for the root), in handle order. */
    public synchronized List<Obj> children(int storage, int parent) {
        List<Obj> out = new ArrayList<>();
        for (Obj o : objects.values()) {
            if (storage != -1 && o.storage != storage) continue;
            if (parent == -1 ? o.parent != 0 : parent != 0 && o.parent != parent) continue;
            out.add(o);
        }
        return out;
    }

    /** Bytes [offset, offset + length) of an object, cut at its end. */
    public static byte[] slice(Obj o, int offset, int length) {
        int from = Math.min(Math.max(offset, 0), o.bytes.length);
        return Arrays.copyOfRange(o.bytes, from, from + Math.max(0, Math.min(length, o.bytes.length - from)));
    }

    /** The standard PTP ObjectInfo dataset of an object. */
    public static byte[] objectInfo(Obj o) {
        String date = o.captured == 0 ? "" : new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(o.captured * 1000));
        return new PtpData().u32(o.storage).u16(o.format).u16(0).u32(o.bytes.length)
                .u16(o.thumb != null ? JPEG : 0).u32(o.thumb != null ? o.thumb.length : 0).u32(0).u32(0)
                .u32(0).u32(0).u32(0).u32(o.parent).u16(o.format == FOLDER ? MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER : 0).u32(0).u32(0)
                .str(o.name).str(date).str(date).str("").toBytes();
    }

    // ---------- the pipes (called by SimConnectionShadow) ----------

    /** Bulk OUT: a command container, or (part of) the data phase that follows one. */
    synchronized int writeBulk(byte[] buf, int off, int len) {
        if (unplugged) return -1;
        if (dataLeft > 0) {
            dataOut.write(buf, off, len);
            dataLeft -= len;
        } else if (len >= 12) {
            ByteBuffer b = ByteBuffer.wrap(buf, off, len).order(ByteOrder.LITTLE_ENDIAN);
            int length = b.getInt(off);
            int type = b.getShort(off + 4);
            if (type == 1) {
                command = Arrays.copyOfRange(buf, off, off + len);
                dataOut = null;
            } else if (type == 2 && command != null) {
                dataOut = new ByteArrayOutputStream();
                dataOut.write(buf, off + 12, len - 12);
                dataLeft = length - len;
            }
        }
        notifyAll();
        return len;
    }

    /** Bulk IN: the data and response containers of the last command, a read at a time. */
    synchronized int readBulk(SimConnectionShadow conn, byte[] buf, int off, int len, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            if (unplugged || conn.closed) return -1;
            if (bulkIn.isEmpty() && command != null && dataLeft <= 0) execute();
            if (!bulkIn.isEmpty()) break;
            if (!await(end)) return -1;
        }
        byte[] head = bulkIn.peek();
        int n = Math.min(len, head.length - headRead);
        System.arraycopy(head, headRead, buf, off, n);
        headRead += n;
        if (headRead == head.length) {
            bulkIn.poll();
            headRead = 0;
        }
        return n;
    }

    /** Interrupt IN: one event container, or -1 when none comes within the timeout. */
    synchronized int readEvent(SimConnectionShadow conn, byte[] buf, int off, int len, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (events.isEmpty()) {
            if (unplugged || conn.closed || !await(end)) return -1;
        }
        if (unplugged || conn.closed) return -1;
        byte[] e = events.poll();
        int n = Math.min(len, e.length);
        System.arraycopy(e, 0, buf, off, n);
        return n;
    }

    /** Still-image class requests (status 0x67, cancel 0x64, reset 0x66) and CLEAR_FEATURE(ENDPOINT_HALT). */
    synchronized int control(int requestType, int request, byte[] buf, int off, int len) {
        if (unplugged) return -1;
        if (requestType == 0xA1 && request == 0x67) {
            byte[] status = new PtpData().u16(4).u16(OK).toBytes();
            int n = Math.min(len, status.length);
            System.arraycopy(status, 0, buf, off, n);
            return n;
        }
        if (requestType == 0x21 && (request == 0x64 || request == 0x66)) {
            command = null;
            dataLeft = 0;
            bulkIn.clear();
            headRead = 0;
            if (request == 0x66) session = 0;
            return 0;
        }
        if (requestType == 0x02 && request == 0x01) return 0;
        return -1;
    }

    synchronized void wake() {
        notifyAll();
    }

    private boolean await(long end) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) return false;
        try {
            wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    private void execute() {
        ByteBuffer b = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        int op = b.getShort(6) & 0xFFFF;
        int tx = b.getInt(8);
        int[] params = new int[(command.length - 12) / 4];
        for (int i = 0; i < params.length; i++) params[i] = b.getInt(12 + i * 4);
        byte[] data = dataOut != null ? dataOut.toByteArray() : null;
        command = null;
        dataOut = null;
        Reply r = answer(op, params, data);
        if (r.data != null) bulkIn.add(container(2, op, tx, r.data));
        bulkIn.add(container(3, r.code, tx, null, r.params));
    }

    /** Answers a standard operation from the camera's state (vendors answering an alias call this). */
    public synchronized Reply answerStandard(int op, int[] p) {
        Obj o = p.length > 0 ? objects.get(p[0]) : null;
        switch (op) {
            case 0x1001:
                return new Reply(OK, deviceInfo());
            case 0x1002:
                if (session != 0) return new Reply(SESSION_ALREADY_OPEN, null, session);
                if (p.length == 0 || p[0] == 0) return new Reply(INVALID_PARAMETER, null);
                session = p[0];
                return new Reply(OK, null);
            case 0x1003:
                session = 0;
                return new Reply(OK, null);
            case 0x1004:
                return new Reply(OK, new PtpData().u32s(storages.stream().mapToInt(Integer::intValue).toArray()).toBytes());
            case 0x1007: {
                int storage = p.length > 0 ? p[0] : -1, format = p.length > 1 ? p[1] : 0, parent = p.length > 2 ? p[2] : 0;
                if (storage != -1 && !storages.contains(storage)) return new Reply(INVALID_STORAGE, null);
                if (parent != 0 && parent != -1 && !objects.containsKey(parent)) return new Reply(INVALID_HANDLE, null);
                return new Reply(OK, new PtpData().u32s(children(storage, parent).stream()
                        .filter(c -> format == 0 || c.format == format).mapToInt(c -> c.handle).toArray()).toBytes());
            }
            case 0x1008:
                return o == null ? new Reply(INVALID_HANDLE, null) : new Reply(OK, objectInfo(o));
            case 0x1009:
                return o == null ? new Reply(INVALID_HANDLE, null) : new Reply(OK, o.bytes);
            case 0x100A:
                if (o == null) return new Reply(INVALID_HANDLE, null);
                return o.thumb == null ? new Reply(NO_THUMBNAIL, null) : new Reply(OK, o.thumb);
            case 0x100B:
                return delete(o);
            default:
                return new Reply(NOT_SUPPORTED, null);
        }
    }

    /** False once the camera stopped answering or was unplugged. */
    public synchronized boolean answering() {
        return !unplugged;
    }

    /**
     * One operation as MtpDevice sends it (sim.SimMtpDeviceShadow; no pipes): refused, outside a
     * session, or answered by the vendor or the standard operations.
     */
    public synchronized Reply transact(int op, int... params) {
        return answer(op, params, null);
    }

    /** Records the operation and answers it: refused, outside a session, or by the vendor or the standard operations. */
    private Reply answer(int op, int[] params, byte[] data) {
        received.add(op);
        Integer refusal = refused.get(op);
        int before = answeredBeforeRefusal.getOrDefault(op, 0);
        if (before > 0) answeredBeforeRefusal.put(op, before - 1);
        else if (refusal != null) return new Reply(refusal, null);
        if (session == 0 && op != 0x1001 && op != 0x1002) return new Reply(SESSION_NOT_OPEN, null);
        Reply r = ops.answer(this, op, params, data);
        return r != null ? r : answerStandard(op, params);
    }

    /** Removes an object (a folder with what it holds). */
    public synchronized Reply delete(Obj o) {
        if (o == null) return new Reply(INVALID_HANDLE, null);
        for (Obj c : children(o.storage, o.handle)) delete(c);
        objects.remove(o.handle);
        return new Reply(OK, null);
    }

    private byte[] deviceInfo() {
        TreeSet<Integer> ops = new TreeSet<>();
        for (int op : STANDARD_OPS) ops.add(op);
        for (int op : this.ops.operations()) ops.add(op);
        return new PtpData().u16(100).u32(0).u16(0).str("").u16(0)
                .u16s(ops.stream().mapToInt(Integer::intValue).toArray())
                .u16s().u16s().u16s().u16s(JPEG)
                .str(manufacturer).str(product).str("1.00").str(serial)
                .toBytes();
    }

    private static byte[] container(int type, int code, int tx, byte[] payload, int... params) {
        PtpData d = new PtpData();
        int len = 12 + (payload != null ? payload.length : params.length * 4);
        d.u32(len).u16(type).u16(code).u32(tx);
        if (payload != null) d.bytes(payload);
        else for (int p : params) d.u32(p);
        return d.toBytes();
    }
}
