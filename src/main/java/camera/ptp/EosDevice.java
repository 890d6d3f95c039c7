/*
 * Runs a PTP session with a USB still-image camera over one bulk IN and one bulk OUT endpoint, and
 * uses it to list, read, thumbnail, delete and release camera objects. connect must succeed first:
 * it claims the interface, fills ptpInterface, inEndpoint and outEndpoint, resets transactionId,
 * then does the handshake, opens the session and switches modes. Every camera operation goes
 * through sendCommand, which writes one command container and reads the data and response
 * containers back through readPacket. The static helpers decode little-endian payloads such as
 * DeviceInfo, event records, object lists and integer arrays. All instance methods share the
 * connection, the endpoints and the transaction counter.
 */
package camera.ptp;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Result.Failure;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.mtp.MtpConstants;

import app.internal.CallbackDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 相机的 PTP-over-USB 会话 */
public final class EosDevice {

    /**
     * Set to true only by getObjectInfos when a listing returns 0x2001, and never set back to
     * false here; volatile so other threads see the change.
     */
    public volatile boolean ready = false;

    /**
     * The two MTP JPEG format codes, held as an immutable set.
     */
    public static final Set JPEG_FORMATS = SetsKt.setOf(new Integer[]{MtpConstants.FORMAT_EXIF_JPEG, MtpConstants.FORMAT_JFIF});

    public final UsbDevice device;
    public final UsbDeviceConnection connection;

    /**
     * Stays null until connect claims an interface; resetUsbState does nothing while it is null.
     */
    public UsbInterface ptpInterface = null;
    /**
     * While either endpoint is null, readPacket and sendCommand throw the "USB disconnected" error
     * instead of transferring.
     */
    public UsbEndpoint inEndpoint = null;
    public UsbEndpoint outEndpoint = null;
    /**
     * Operation codes read from the DeviceInfo handshake reply; empty until a handshake succeeds.
     */
    public Set operationCodes = SetsKt.emptySet();
    /**
     * sendCommand increments this before use, so the first command after each reset to 0 carries
     * transaction id 1.
     */
    public int transactionId = 0;

    public EosDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** 建立 PTP 会话：找接口、复位、握手、打开会话、进入遥控模式并打开事件通道。 */
    public final void connect(MessageForwarder log) throws InterruptedException {
        // Picks the first still-image-class interface that has both a bulk IN and a bulk OUT
        // endpoint. Within it, the first endpoint found in each direction is kept, and interfaces
        // missing either one are skipped.
        int interfaceCount = device.getInterfaceCount();
        PtpInterfaceEndpoints found = null;
        for (int idx = 0; idx < interfaceCount; idx++) {
            UsbInterface iface = device.getInterface(idx);
            if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_STILL_IMAGE) continue;
            UsbEndpoint ptpIn = null;
            UsbEndpoint ptpOut = null;
            int endpointCount = iface.getEndpointCount();
            for (int i = 0; i < endpointCount; i++) {
                UsbEndpoint ep = iface.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        if (ptpIn == null) ptpIn = ep;
                    } else {
                        if (ptpOut == null) ptpOut = ep;
                    }
                }
            }
            if (ptpIn != null && ptpOut != null) {
                found = new PtpInterfaceEndpoints(iface, ptpIn, ptpOut, null);
                break;
            }
        }

        if (found == null) {
            throw new IllegalStateException("这台相机没有 PTP 接口（USB 模式不对？）");
        }

        UsbInterface chosen = found.usbInterface;
        UsbEndpoint inEp = found.inEndpoint;
        UsbEndpoint outEp = found.outEndpoint;

        // The true argument forces the claim, detaching any kernel driver bound to the interface.
        if (!connection.claimInterface(chosen, true)) {
            throw new IllegalStateException("USB 接口被别的程序占着，拔插一次数据线再试");
        }
        this.ptpInterface = chosen;
        this.inEndpoint = inEp;
        this.outEndpoint = outEp;
        // A fresh claim restarts transaction numbering, so the handshake below goes out with id 1.
        this.transactionId = 0;
        log.log(String.format("接口 #" + chosen.getId()
                + " 已接管，端点 in=0x%02X out=0x%02X", inEp.getAddress(), outEp.getAddress()));

        Integer status = null;
        UsbInterface iface = ptpInterface;
        if (iface != null) {
            byte[] buf = new byte[16];
            // 0xA1 is a device-to-host class request to the interface, and 0x67 asks for device
            // status. The status code is read little-endian from bytes 2 and 3, so a reply shorter
            // than 4 bytes leaves status null.
            int got = connection.controlTransfer(0xA1, 0x67, 0, iface.getId(), buf, 16, 2000);
            if (got >= 4) status = (buf[2] & 0xFF) | ((buf[3] & 0xFF) << 8);
        }
        log.log(status == null ? "读设备状态：没回应"
                : String.format("设备状态 0x%04X", status));

        // Any status other than 0x2001, including no reply at all, triggers a class reset and
        // clears the halt on both endpoints, followed by a 300 ms pause before the handshake.
        boolean busy = status == null || status != 0x2001;
        if (busy) {
            resetUsbState();
            clearEndpointHalt(inEp);
            clearEndpointHalt(outEp);
            Thread.sleep(300L);
            log.log("已向相机发复位，重新握手");
        }

        PtpResponse info = null;
        try {
            // First DeviceInfo request (0x1001) with no parameters; an exception only leaves info
            // null so the retry path can run.
            info = sendCommand(0x1001, new int[0], 5000);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        if (info != null && info.code == 0x2001) {
            operationCodes = parseOperationCodes(info.data);
            log.log("握手成功：" + parseDeviceName(info.data));
        } else {
            // Up to two retries, attempts 1 and 2. Each resets the device, releases and reclaims
            // the interface and waits 600 ms, then 1200 ms. A failed reclaim skips straight to the
            // next attempt.
            for (int attempt = 1; attempt < 3; attempt++) {
                log.log("第 " + attempt + " 次重来：放掉接口、复位、重新接管");
                resetUsbState();
                clearEndpointHalt(inEp);
                clearEndpointHalt(outEp);
                try {
                    connection.releaseInterface(chosen);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                Thread.sleep(600L * attempt);
                if (!connection.claimInterface(chosen, true)) continue;
                transactionId = 0;
                PtpResponse retry = null;
                try {
                    retry = sendCommand(0x1001, new int[0], 5000);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                boolean ok = retry != null && retry.code == 0x2001;
                if (ok) {
                    info = retry;
                    break;
                }
            }
            // Only an OK reply from one of the retries gets past this point; otherwise connecting
            // fails with the power-cycle hint.
            if (info != null && info.code == 0x2001) {
                operationCodes = parseOperationCodes(info.data);
                log.log("复位后握手成功：" + parseDeviceName(info.data));
            } else {
                throw new IllegalStateException("相机不回应 PTP 命令 —— 把相机关机再开一次（上一次联机可能让它卡住了），并确认相机 Wi-Fi/蓝牙已关闭");
            }
        }

        // Opens session id 1; checkResponse turns any reply other than 0x2001 into an exception,
        // so a refusal at any of these three steps aborts connect.
        PtpResponse sessionResp = sendCommand(0x1002,
                new int[]{1},
                8000);
        checkResponse(sessionResp, "打开会话");
        log.log("会话已打开");

        PtpResponse enterResp = sendCommand(0x9114, new int[]{1}, 8000);
        checkResponse(enterResp, "进入遥控模式");

        PtpResponse remoteResp = sendCommand(0x9115, new int[]{1}, 8000);
        checkResponse(remoteResp, "打开事件通道");
        log.log("遥控模式已就绪，拍一张推一张");
    }

    /**
     * 发 0x9116 取相机的事件数据，挑出其中带对象信息的记录。
     */
    @SuppressWarnings("unchecked")
    public final List getObjectEntries() {
        // No parameters. A non-OK reply or an empty data phase yields an empty list rather than an
        // error.
        PtpResponse resp = sendCommand(
                0x9116, new int[]{}, 8000);
        if (resp.code != 0x2001 || resp.data == null) return CollectionsKt.emptyList();

        byte[] data = resp.data;
        List<ImportRequest> out = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int offset = 0;
        // Each record starts with a 4-byte size and a 4-byte type. A size below 8 or a record
        // running past the data ends the walk. Otherwise offset jumps by size, so unknown types
        // are skipped. Example: a 48-byte record at 0 puts the next one at 48.
        while (offset + 8 <= data.length) {
            int size = buf.getInt(offset);
            if (size < 8) break;
            int end = offset + size;
            if (end > data.length) break;
            int recordType = buf.getInt(offset + 4);
            switch (recordType) {
                // Layout: handle at +8, format at +16, object size at +28, NUL-terminated name
                // from +40 to the record end. Requiring 41 bytes guarantees at least one name
                // byte.
                case 0xC181: {
                    if (size >= 41) {
                        int handle = buf.getInt(offset + 8);
                        int fmt = buf.getShort(offset + 16) & 0xFFFF;
                        int objSize = buf.getInt(offset + 28);
                        String name = readString(data, offset + 40, end);
                        out.add(new ImportRequest(handle, fmt, objSize, name, false));
                    }
                    break;
                }
                // Same field offsets as 0xC181, but the name starts at +44, hence the 45-byte
                // minimum.
                case 0xC1A7: {
                    if (size >= 45) {
                        int handle = buf.getInt(offset + 8);
                        int fmt = buf.getShort(offset + 16) & 0xFFFF;
                        int objSize = buf.getInt(offset + 28);
                        String name = readString(data, offset + 44, end);
                        out.add(new ImportRequest(handle, fmt, objSize, name, false));
                    }
                    break;
                }
                // Compact layout with format at +12, size at +20 and name at +28. It is the only
                // record type that passes true as the last ImportRequest argument.
                case 0xC186: {
                    if (size >= 29) {
                        int handle = buf.getInt(offset + 8);
                        int fmt = buf.getShort(offset + 12) & 0xFFFF;
                        int objSize = buf.getInt(offset + 20);
                        String name = readString(data, offset + 28, end);
                        out.add(new ImportRequest(handle, fmt, objSize, name, true));
                    }
                    break;
                }
            }
            offset = end;
        }
        return out;
    }

    /** 取一个文件的缩略图：先读文件开头找 Exif 内嵌缩略图，再试 0x900A。 */
    public final byte[] getThumbnail(int handle) {
        PtpResponse firstResp = null;
        try {
            // Same partial-read command readObjectData uses (handle, offset, length), here asking
            // for the first 0x10400 bytes. A thumbnail lying beyond that range cannot be
            // extracted.
            firstResp = sendCommand(
                    0x9107,
                    new int[]{handle, 0, 0x10400},
                    8000);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        byte[] raw = firstResp != null ? firstResp.data : null;
        if (firstResp != null && firstResp.code == 0x2001 && raw != null) {
            byte[] t = null;
            try {
                // JPEG 的 APP1/Exif 段里，IFD1 的 0x201/0x202 记录内嵌缩略图的偏移和长度
                if (raw.length >= 20 && raw[0] == -1 && raw[1] == -40) {
                    int pos = 2;
                    // Segment lengths are big-endian and include their own two bytes, so the next
                    // marker is at pos + 2 + segLen. Example: a length of 0x0010 at pos 2 moves
                    // pos to 20.
                    while (pos + 10 <= raw.length && raw[pos] == -1) {
                        int marker = raw[pos + 1] & 0xFF;
                        int segLen = ((raw[pos + 2] & 0xFF) << 8) | (raw[pos + 3] & 0xFF);
                        // 225 is the APP1 marker (0xE1). After the "Exif" identifier and two
                        // padding bytes, the TIFF header begins at pos + 10.
                        if (marker == 225 && new String(raw, pos + 4, 4, Charsets.UTF_8).equals("Exif")) {
                            int tiff = pos + 10;
                            ByteBuffer bb = ByteBuffer.wrap(raw)
                                    .order(raw[tiff] == 73 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                            // TIFF offsets are relative to the TIFF header start, which is why
                            // tiff is added to every offset read.
                            int ifd0 = bb.getInt(pos + 14) + tiff;
                            // IFD0 is a 2-byte entry count followed by 12-byte entries, with the
                            // IFD1 offset stored right after the last entry. Example: 5 entries
                            // with ifd0 at 30 puts the read at 30 + 2 + 60 = 92.
                            int ifd1Offset = bb.getInt((bb.getShort(ifd0) & 0xFFFF) * 12 + (ifd0 + 2));
                            if (ifd1Offset > 0) {
                                int ifd1 = ifd1Offset + tiff;
                                int entryCount = bb.getShort(ifd1) & 0xFFFF;
                                int jpegOffset = -1;
                                int jpegLength = -1;
                                for (int k = 0; k < entryCount; k++) {
                                    int entry = k * 12 + (ifd1 + 2);
                                    int tag = bb.getShort(entry) & 0xFFFF;
                                    if (tag == 513) {
                                        // The value field of each 12-byte entry sits at entry + 8.
                                        jpegOffset = bb.getInt(entry + 8);
                                    } else if (tag == 514) {
                                        jpegLength = bb.getInt(entry + 8);
                                    }
                                }
                                if (jpegOffset > 0 && jpegLength > 0) {
                                    int start = tiff + jpegOffset;
                                    int end = jpegLength + start;
                                    // The thumbnail is copied only if it lies entirely inside the
                                    // bytes already read; otherwise the 0x900A fallback runs.
                                    if (end <= raw.length) {
                                        t = Arrays.copyOfRange(raw, start, end);
                                    }
                                }
                            }
                            // Parsing stops at the first Exif segment, whether or not a thumbnail
                            // was found there.
                            break;
                        }
                        pos += segLen + 2;
                    }
                }
            } catch (Throwable e) {
                // Malformed Exif data makes ByteBuffer reads go out of range; the exception is
                // discarded here and 0x900A is tried.
                ResultKt.createFailure(e);
            }
            if (t != null) return t;
        }
        PtpResponse r = null;
        try {
            r = sendCommand(
                    0x900A,
                    new int[]{handle},
                    8000);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        // Replies of 100 bytes or fewer are not treated as a thumbnail, and the method returns
        // null.
        if (r != null && r.code == 0x2001 && r.data != null && r.data.length > 100) {
            return r.data;
        }
        return null;
    }

    /** 依次试两条命令，任一条被相机接受就返回 true。 */
    public final boolean deleteObject(int handle) {
        for (Iterator it = Arrays.asList(new Pair[]{
                new Pair(0x100B, new int[]{handle, 0}),
                new Pair(0x9105, new int[]{handle})
        }).iterator(); it.hasNext(); ) {
            Pair q = (Pair) it.next();
            int code = ((Number) q.getFirst()).intValue();
            int[] args = (int[]) q.getSecond();
            PtpResponse r = null;
            try {
                // An exception is treated like a refusal, so the second command is still tried.
                r = sendCommand(code, args, 8000);
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            if (r != null && r.code == 0x2001) {
                return true;
            }
        }
        return false;
    }

    /** 向 PTP 接口先后发类请求 0x64 和 0x66，让相机复位。 */
    public final void resetUsbState() {
        if (ptpInterface == null) return;
        try {
            // 0x21 is a host-to-device class request addressed to the interface, with no data
            // stage. If the first transfer throws, the second is skipped, and the exception is
            // discarded.
            connection.controlTransfer(
                    0x21,
                    0x64, 0, ptpInterface.getId(), null, 0, 2000);
            connection.controlTransfer(
                    0x21,
                    0x66, 0, ptpInterface.getId(), null, 0, 2000);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    /**
     * Does nothing unless the request's release flag is set; otherwise it sends 0x9117 with the
     * handle and ignores any failure or refusal.
     */
    public final void releaseObject(ImportRequest o) {
        if (!o.release) return;
        try {
            sendCommand(0x9117, new int[]{o.handle}, 8000);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    /** 标准请求 CLEAR_FEATURE(ENDPOINT_HALT)。 */
    public final void clearEndpointHalt(UsbEndpoint ep) {
        try {
            // Request type 2 targets an endpoint and request 1 clears a feature; a wValue of 0
            // selects ENDPOINT_HALT. Failures are discarded.
            connection.controlTransfer(
                    2,
                    1, 0, ep.getAddress(), null, 0, 2000);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    /**
     * Returns null in every case where no file list is produced: a transport error, a non-OK
     * reply, or an empty listing. Callers therefore cannot tell an empty folder from a failure.
     */
    public final List getObjectInfos(int storageId, int parentHandle, MessageForwarder log) {
        Object result;
        try {
            // Arguments are storage id, parent handle and 0x100000, with a 15 s timeout. The
            // result is either a PtpResponse or a Kotlin Result failure wrapping the exception.
            result = sendCommand(
                    0x9109,
                    new int[]{storageId, parentHandle, 0x10_0000},
                    15000);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        Throwable err = (result instanceof Failure ? ((Failure) result).exception : null);
        if (err == null) {
            PtpResponse resp = (PtpResponse) result;
            boolean ok = resp.code == 0x2001;
            if (ok) ready = true;

            List files = null;
            if (resp.code == 0x2001) {
                byte[] d = resp.data;
                if (d == null) d = new byte[0];
                int total = d.length;
                if (total >= 4) {
                    ByteBuffer bb = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
                    int count = bb.getInt(0);
                    ArrayList<CameraFile> tmp = new ArrayList<>();
                    int offset = 4;
                    // The payload is a 4-byte count followed by entries that each begin with their
                    // own size. Stops early at an entry under 56 bytes or one overrunning the
                    // data. Example: a count of 2 with 60-byte entries reads entries at 4 and 64.
                    for (int i = 0; i < count && offset + 4 <= d.length; i++) {
                        int entrySize = bb.getInt(offset);
                        if (entrySize < 56 || offset + entrySize > d.length) break;
                        int handle = bb.getInt(offset + 4);
                        int format = bb.getShort(offset + 12) & 0xFFFF;
                        int size = bb.getInt(offset + 24);
                        // The name is read from +36 up to at most +49, so names are capped at 13
                        // bytes even when the entry is longer.
                        String name = readString(d, offset + 36, Math.min(offset + 49, offset + entrySize));
                        // Masked to read the 32-bit time field as unsigned.
                        long modTime = bb.getInt(offset + 52) & 0xFFFF_FFFFL;
                        tmp.add(new CameraFile(handle, format, size, modTime, name));
                        offset += entrySize;
                    }
                    files = tmp;
                } else {
                    files = CollectionsKt.emptyList();
                }
            }

            if (log != null) {
                log.log(String.format(
                        "9109@%08X/%X→%04X %dB %d条",
                        storageId, parentHandle, resp.code,
                        resp.data != null ? resp.data.length : 0,
                        files != null ? files.size() : 0));
            }
            return (files == null || files.isEmpty()) ? null : files;
        }
        if (log != null) {
            String m = err.getMessage();
            log.log(String.format(
                    "9109@%08X/%X 出错 %s",
                    storageId, parentHandle, m != null ? StringsKt.take(m, 30) : null));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public final void collectObjectInfos(int storageId, int parent, ArrayList<CameraFile> out,
                                         int depth, MessageForwarder log) {
        // Depth 0 is the starting parent, so folders are followed down to depth 6 and nothing
        // deeper is listed.
        if (depth > 6) return;
        List children = getObjectInfos(storageId, parent,
                depth == 0 ? log : null);
        if (children == null && depth == 0) {
            // If the requested top-level parent yields nothing, the whole storage is listed once
            // more with parent 0.
            children = getObjectInfos(storageId, 0, log);
        }
        if (children == null) return;
        for (CameraFile info : (List<CameraFile>) children) {
            // Association entries are folders and get recursed into; every other entry is appended
            // to out in listing order.
            if (info.format == MtpConstants.FORMAT_ASSOCIATION) {
                collectObjectInfos(storageId, info.handle, out, depth + 1, log);
            } else {
                out.add(info);
            }
        }
    }

    public final byte[] downloadObject(CameraFile info) {
        Object result;
        try {
            // A short chunked read throws IOException, which becomes a failure here and leaves
            // data empty.
            result = readObjectData(new ImportRequest(info.handle,
                    info.format, info.size, info.name, false));
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        byte[] data = result instanceof Failure ? new byte[0] : (byte[]) result;
        // True when the chunked read failed or gave nothing, or when a known size disagrees with the
        // length read. The whole object is then requested in one 0x1009 call. If that fails, the
        // chunked read's data is kept (none when that read failed).
        boolean incomplete = data.length == 0
                || (info.size > 0 && data.length != info.size);

        if (incomplete) {
            Object fb;
            try {
                // Single-shot object read with a 60 s timeout, because the whole object arrives in
                // one data phase.
                fb = sendCommand(
                        0x1009,
                        new int[]{info.handle},
                        60000);
            } catch (Throwable e) {
                fb = ResultKt.createFailure(e);
            }
            PtpResponse r = (PtpResponse) (fb instanceof Failure ? null : fb);
            PtpResponse ok = (r != null && r.code == 0x2001) ? r : null;
            data = (ok != null && ok.data != null) ? ok.data : data;
        }
        return data;
    }

    public final byte[] readObjectData(ImportRequest o) throws IOException {
        // 512 KiB per request. Example: a 1,200,000-byte object takes requests of 524288, 524288
        // and 151424 bytes.
        final int CHUNK = 0x80000;
        ByteArrayOutputStream full = new ByteArrayOutputStream(
                o.size > 0 ? o.size : CHUNK);
        int offset = 0;
        while (o.size <= 0 || offset < o.size) {
            int want = o.size > 0
                    ? Math.min(CHUNK, o.size - offset)
                    : CHUNK;
            // Exceptions from sendCommand are not caught here and propagate to the caller.
            PtpResponse resp = sendCommand(
                    0x9107,
                    new int[]{o.handle, offset, want},
                    8000);
            byte[] chunk = resp.data;
            if (resp.code != 0x2001 || chunk == null || chunk.length == 0) break;
            full.write(chunk);
            offset += chunk.length;
            // A chunk shorter than requested is taken as the end of the object.
            if (chunk.length < want) break;
        }
        // A known size not reached means a chunk failed partway: that is an error, not the photo.
        if (o.size > 0 && offset < o.size) {
            throw new IOException("分段取图中断：" + offset + " / " + o.size + " 字节");
        }
        return full.toByteArray();
    }

    public final List<Integer> fetchIntList(int code, MessageForwarder log) {
        Object result;
        try {
            // No parameters, 8 s timeout; the logger is dereferenced on both paths, so it must not
            // be null.
            result = sendCommand(code, new int[0], 8000);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        Throwable err = (result instanceof Failure ? ((Failure) result).exception : null);
        List none = CollectionsKt.emptyList();

        if (err == null) {
            PtpResponse resp = (PtpResponse) result;
            int code0 = resp.code;
            byte[] d = resp.data;
            Iterable values = parseIntArray(d);
            // Logs the request code, response code, byte count and at most 30 parsed values, with
            // "..." appended past the limit.
            log.log(String.format("%04X→%04X %dB [%s]",
                    code, code0,
                    d != null ? d.length : 0,
                    CollectionsKt.joinToString(
                            values, ",", "", "", 30, "...",
                            (kotlin.jvm.functions.Function1) new CallbackDispatcher(13)
                    )));
            List out = none;
            if (code0 == 0x2001) {
                ArrayList<Integer> list = new ArrayList<>();
                Iterator it = values.iterator();
                while (it.hasNext()) {
                    Object v = it.next();
                    // Values whose low 16 bits are zero are dropped, so 0x00010000 is removed
                    // while 0x00010001 is kept.
                    if ((((Number) v).intValue() & 0xFFFF) != 0) list.add((Integer) v);
                }
                out = list;
            }
            return out;
        }
        String m = err.getMessage();
        log.log(String.format("%04X 出错 %s", code,
                m != null ? StringsKt.take(m, 30) : null));
        return none;
    }

    /**
     * Synchronized so concurrent callers cannot interleave transaction ids or read each other's
     * containers from the IN endpoint.
     */
    public final synchronized PtpResponse sendCommand(int opcode, int[] params, int timeoutMs) {
        if (outEndpoint == null) throw new IllegalStateException("USB 已断开");
        int txId = ++transactionId;
        // Command container: length, type 1, opcode and transaction id, then 4 bytes per
        // parameter. Example: three parameters give 12 + 12 = 24 bytes.
        int pktLen = 12 + params.length * 4;
        ByteBuffer bb = ByteBuffer.allocate(pktLen).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(pktLen);
        bb.putShort((short) 1);
        bb.putShort((short) opcode);
        bb.putInt(txId);
        for (int p : params) bb.putInt(p);
        byte[] out = bb.array();

        if (connection.bulkTransfer(outEndpoint, out, out.length, timeoutMs) < 0) {
            throw new IllegalStateException("命令发不出去（相机已断开？）");
        }

        byte[] data = null;
        PtpContainer resp = null;

        // 数据包（类型 2）先到，响应包（类型 3）收尾，其它类型忽略
        while (true) {
            // readPacket throws on a short or failed read, so a silent camera ends this loop with
            // an exception. If several data containers arrive, only the last one is kept.
            PtpContainer p = readPacket(timeoutMs);
            int t = p.type;
            byte[] payload = p.payload;
            if (t == 2) {
                data = payload;
                continue;
            }
            if (t == 3) {
                resp = p;
                break;
            }
        }

        // data is null when the command had no data phase.
        return new PtpResponse(resp.code, resp.params, data);
    }

    public final PtpContainer readPacket(int timeoutMs) {
        UsbEndpoint ep = inEndpoint;
        if (ep == null) throw new IllegalStateException("USB 已断开");
        byte[] first = new byte[16 * 1024];
        // The first read takes up to 16 KiB; fewer than 12 bytes, including a negative timeout
        // result, means no usable container header.
        int n = connection.bulkTransfer(ep, first, first.length, timeoutMs);
        if (n < 12) {
            throw new IllegalStateException(
                    "相机没有回应（读到 " + n + " 字节）—— 相机关机再开一次试试");
        }
        ByteBuffer hdr = ByteBuffer.wrap(first, 0, n).order(ByteOrder.LITTLE_ENDIAN);
        int length = hdr.getInt(0);
        int type = hdr.getShort(4) & 0xFFFF;
        int code = hdr.getShort(6) & 0xFFFF;

        if (type == 2) {
            ByteArrayOutputStream body = new ByteArrayOutputStream(Math.max(length - 12, 0));
            body.write(first, 12, n - 12);
            int total = n;
            // Keeps reading until the declared container length is reached or a read returns
            // nothing. The body excludes the 12-byte header. Example: a declared length of 40000
            // needs three 16 KiB reads.
            while (length > 12 && total < length) {
                int m = connection.bulkTransfer(ep, first, first.length, timeoutMs);
                if (m <= 0) break;
                body.write(first, 0, m);
                total += m;
            }
            return new PtpContainer(type, code, body.toByteArray(), new int[0]);
        }

        // Parameter count comes from the bytes actually received, not from the length field, and
        // is clamped to 0..5. Example: a 20-byte response yields 2 parameters.
        int pCount = RangesKt.coerceIn((n - 12) / 4, 0, 5);
        int[] params = new int[pCount];
        for (int i = 0; i < pCount; i++) {
            params[i] = hdr.getInt(12 + i * 4);
        }
        return new PtpContainer(type, code, null, params);
    }

    public static void checkResponse(PtpResponse r, String action) {
        if (r.code != 0x2001) {
            // The message joins the action text with the refusal wording and the code in four hex
            // digits.
            throw new IllegalStateException(String.format(action.concat(" 被相机拒绝（0x%04X）"),
                    r.code));
        }
    }

    public static String parseDeviceName(byte[] deviceInfo) {
        final String UNKNOWN = "未知机型";
        // Null or under 20 bytes returns the fallback name, as does any out-of-range read caught
        // below.
        if (deviceInfo == null || deviceInfo.length < 20) return UNKNOWN;
        try {
            ByteBuffer r = ByteBuffer.wrap(deviceInfo).order(ByteOrder.LITTLE_ENDIAN);
            // Byte 8 holds the character count of the vendor extension string, which starts at 9.
            // Each character takes 2 bytes and is followed by a 2-byte field, so the first array
            // begins at 11 + 2 × count.
            int off = 11;
            int charCount = deviceInfo[8] & 0xFF;
            off += charCount * 2;
            // Skips four arrays, then one more below. Each is a 4-byte count plus 2 bytes per
            // element, so an array of 30 codes moves the offset by 64. Per PTP DeviceInfo, the
            // string after the fifth array is the manufacturer, and the model follows it.
            for (int k = 0; k < 4; k++) {
                off += r.getInt(off) * 2 + 4;
            }
            off += r.getInt(off) * 2 + 4;
            // Skips the manufacturer string: one count byte plus 2 bytes per character. The model
            // name's count byte follows.
            off += 1 + (deviceInfo[off] & 0xFF) * 2;
            int nameLen = deviceInfo[off] & 0xFF;
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < nameLen; k++) {
                int ch = r.getShort(off + 1 + k * 2) & 0xFFFF;
                // NUL code units, such as the terminator included in the count, are left out of
                // the name.
                if (ch != 0) sb.append((char) ch);
            }
            String name = sb.toString();
            return name.isEmpty() ? UNKNOWN : name;
        } catch (Throwable e) {
            ResultKt.createFailure(e);
            return UNKNOWN;
        }
    }

    public static Set parseOperationCodes(byte[] deviceInfo) {
        try {
            ByteBuffer r = ByteBuffer.wrap(deviceInfo).order(ByteOrder.LITTLE_ENDIAN);
            // Uses the same offset arithmetic as parseDeviceName: the first array's count is at
            // off + 11 and its 2-byte codes start at off + 15. Example: a 10-character vendor
            // string puts the count at 31 and the codes at 35.
            int off = (deviceInfo[8] & 0xFF) * 2;
            IntRange range = RangesKt.until(0, r.getInt(off + 11));
            ArrayList<Integer> list = new ArrayList<Integer>(CollectionsKt.collectionSizeOrDefault(range, 10));
            IntIterator it = range.iterator();
            while (it.hasNext()) {
                list.add(r.getShort(it.nextInt() * 2 + (off + 15)) & 0xFFFF);
            }
            // Duplicate codes collapse in the set; null or truncated input lands in the catch and
            // yields an empty set.
            return CollectionsKt.toSet(list);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
            return SetsKt.emptySet();
        }
    }

    /** 从 from 读到 0 字节、maxEnd 或数组末尾为止。 */
    public static String readString(byte[] data, int from, int maxEnd) {
        // Decoded as UTF-8. The maxEnd bound lets callers cap the name at a record end or a fixed
        // field width.
        int end = from;
        while (end < maxEnd && end < data.length && data[end] != 0) end++;
        int len = end - from;
        return new String(data, from, len < 0 ? 0 : len, Charsets.UTF_8);
    }

    /** 读一个 PTP 字符串（长度字节 + UTF-16LE），返回文本和其后的偏移。 */
    public static Pair<String, Integer> readStringField(int offset, byte[] data) {
        // Characters are UTF-16LE and NUL code units are dropped. The returned offset skips the
        // full declared length; example: 3 characters at offset 10 return 17.
        int nChars = data[offset] & 0xFF;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nChars; i++) {
            int ch = (data[offset + 1 + i * 2] & 0xFF)
                    | ((data[offset + 2 + i * 2] & 0xFF) << 8);
            if (ch != 0) sb.append((char) ch);
        }
        String s = sb.toString();
        return new Pair(s, offset + 1 + nChars * 2);
    }

    public static long parseDateTime(String isoDate) {
        try {
            // Only the first 15 characters are parsed, so trailing fractions or zone suffixes are
            // ignored. Parsing uses the default time zone, and any failure returns 0.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            Date d = fmt.parse(StringsKt.take(isoDate, 15));
            return d.getTime() / 1000L;
        } catch (Throwable e) {
            ResultKt.createFailure(e);
            return 0L;
        }
    }

    public static List<Integer> parseIntArray(byte[] data) {
        if (data == null || data.length < 4) return CollectionsKt.emptyList();
        ByteBuffer r = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = r.getInt(0);
        // The count is clamped to what the buffer holds and to at least 0. Example: 12 bytes
        // claiming 5 values yield 2 values.
        count = RangesKt.coerceIn(count, 0, (data.length - 4) / 4);
        ArrayList<Integer> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(r.getInt(4 + i * 4));
        }
        return out;
    }
}
