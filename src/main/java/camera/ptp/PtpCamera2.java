/*
 * Drives a still-image camera over raw USB using PTP containers. connect picks an interface with
 * bulk in and out endpoints, claims it, checks device status, handshakes, and opens session 1; on
 * a failed handshake it resets, reclaims and retries once. After that, pollEvent reads the
 * interrupt endpoint for new-object events and fetches object info, and downloadObject pulls the
 * image bytes; both fall back to vendor commands when the standard command fails. Every command
 * goes through the synchronized sendCommand, which numbers it from the shared transactionId and
 * gathers packets through readPacket. The endpoint fields stay null until connect claims an
 * interface, so commands sent earlier throw.
 */
package camera.ptp;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.mtp.MtpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 通过 USB PTP 与相机通信：接管接口、握手、打开会话、读取中断端点的事件并下载照片。
 * 命令的收发串行加锁；通过 LogSink 回调记录日志。
 */
public final class PtpCamera2 {
    /**
     * Format codes accepted by isSupportedPhoto; a name ending in .JPG also qualifies.
     */
    public static final Set<Integer> JPEG_FORMATS = ArraysKt.toSet(new Integer[]{MtpConstants.FORMAT_EXIF_JPEG, MtpConstants.FORMAT_JFIF});
    public final UsbDevice device;
    public final UsbDeviceConnection connection;

    /**
     * Set only after claimInterface succeeds; while it is null, resetCamera does nothing and
     * getDeviceStatus returns null.
     */
    public UsbInterface ptpInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public UsbEndpoint eventEndpoint;
    /**
     * Incremented before each command is built, so the first command after connect or after the
     * reclaim carries id 1.
     */
    public int transactionId = 0;
    /**
     * Counts interrupt reads in pollEvent that failed in under 500 ms; any other read outcome
     * resets it to 0.
     */
    public int consecutiveFailures = 0;
    /**
     * Non-photo event codes already logged, so each code is logged once per connection; connect
     * clears it.
     */
    public final HashSet reportedEvents = new HashSet();

    public PtpCamera2(final UsbDevice device, final UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * Each failure path throws IllegalStateException with a message for the user, and
     * InterruptedException can come from the sleeps between retries.
     */
    public final void connect(MessageForwarder log) throws InterruptedException {
        PtpInterfaceEndpoints match = null;
        int ifaceCount = device.getInterfaceCount();
        // Takes the first class-6 interface that has both a bulk IN and a bulk OUT endpoint;
        // within it, the first endpoint of each kind wins, and an interrupt IN endpoint is
        // optional.
        for (int j = 0; j < ifaceCount; j++) {
            UsbInterface candidate = device.getInterface(j);
            // 6 = USB 静态图像（PTP）类
            if (candidate.getInterfaceClass() == 6) {
                UsbEndpoint bulkIn = null;
                UsbEndpoint bulkOut = null;
                UsbEndpoint interrupt = null;
                int epCount = candidate.getEndpointCount();
                for (int i = 0; i < epCount; i++) {
                    UsbEndpoint ep = candidate.getEndpoint(i);
                    int type = ep.getType();
                    // Android endpoint types: 2 is bulk and 3 is interrupt; direction 128 is IN,
                    // device to host.
                    if (type != 2) {
                        if (type == 3 && ep.getDirection() == 128 && interrupt == null) {
                            interrupt = ep;
                        }
                    } else if (ep.getDirection() == 128) {
                        if (bulkIn == null) {
                            bulkIn = ep;
                        }
                    } else if (bulkOut == null) {
                        bulkOut = ep;
                    }
                }
                if (bulkIn != null && bulkOut != null) {
                    match = new PtpInterfaceEndpoints(candidate, bulkIn, bulkOut, interrupt);
                    break;
                }
            }
        }
        if (match == null) {
            throw new IllegalStateException("这台相机没有 PTP 接口（USB 模式不对？）");
        }

        UsbInterface iface = match.usbInterface;
        UsbEndpoint inEp = match.inEndpoint;
        UsbEndpoint outEp = match.outEndpoint;
        UsbEndpoint eventEp = match.eventEndpoint;

        // The force flag true asks Android to detach any kernel driver bound to the interface.
        if (!connection.claimInterface(iface, true)) {
            throw new IllegalStateException("USB 接口被别的程序占着，拔插一次数据线再试");
        }
        ptpInterface = iface;
        inEndpoint = inEp;
        outEndpoint = outEp;
        eventEndpoint = eventEp;
        // The counters and the event filter restart with each connection.
        transactionId = 0;
        consecutiveFailures = 0;
        reportedEvents.clear();
        log.log(String.format("接口 #" + iface.getId() + " 已接管，端点 in=0x%02X out=0x%02X 事件=%s",
                Arrays.copyOf(new Object[]{Integer.valueOf(inEp.getAddress()), Integer.valueOf(outEp.getAddress()), eventEp != null ? String.format("0x%02X", Arrays.copyOf(new Object[]{Integer.valueOf(eventEp.getAddress())}, 1)) : "无"}, 3)));

        Integer devStatus = getDeviceStatus();
        log.log(devStatus == null ? "读设备状态：没回应" : String.format("设备状态 0x%04X", Arrays.copyOf(new Object[]{devStatus}, 1)));
        // 0x2001 = OK
        if (devStatus == null || devStatus.intValue() != 8193) {
            // A missing or non-OK status triggers a class cancel and reset, then clears halts on
            // both bulk endpoints, then pauses 300 ms before the handshake.
            resetCamera();
            clearHalt(inEp);
            clearHalt(outEp);
            Thread.sleep(300);
            log.log("已向相机发复位，重新握手");
        }

        Object openedResult;
        // The first handshake is wrapped, so a transport exception, such as a read of under 12
        // bytes, leads to the retry path instead of ending connect.
        try {
            openedResult = sendCommand(4097, 5000, new int[0]);
        } catch (Throwable th) {
            openedResult = ResultKt.createFailure(th);
        }
        // An Failure result counts as no reply, so the reset-and-retry path runs.
        PtpResponse opened = (PtpResponse) (openedResult instanceof Failure ? null : openedResult);
        // Second chance: reset, clear halts, release the interface, wait 700 ms, reclaim it, and
        // restart transaction ids. A second failure ends connect.
        if (opened == null || opened.code != 8193) {
            resetCamera();
            clearHalt(inEp);
            clearHalt(outEp);
            try {
                connection.releaseInterface(iface);
            } catch (Throwable th) {
                // Release errors are ignored; the reclaim below decides whether to go on.
                ResultKt.createFailure(th);
            }
            Thread.sleep(700);
            if (!connection.claimInterface(iface, true)) {
                throw new IllegalStateException("重新接管 USB 接口失败，拔插一次数据线");
            }
            transactionId = 0;
            Object openedResult2;
            try {
                openedResult2 = sendCommand(4097, 5000, new int[0]);
            } catch (Throwable th) {
                openedResult2 = ResultKt.createFailure(th);
            }
            PtpResponse opened2 = (PtpResponse) (openedResult2 instanceof Failure ? null : openedResult2);
            if (opened2 == null || opened2.code != 8193) {
                throw new IllegalStateException("相机不回应 PTP 命令 —— 把相机关机再开一次，并确认 USB 模式是 PC(Tether)（不是 PictBridge、也不是大容量存储）");
            }
            log.log("复位后握手成功");
        } else {
            log.log("握手成功");
        }

        // Opens session id 1 with an 8 s timeout. Unlike the handshake, this call is not wrapped,
        // so a transport exception reaches the caller.
        PtpResponse session = sendCommand(4098, 8000, new int[]{1});
        if (session.code != 8193) {
            throw new IllegalStateException(String.format("打开会话 被相机拒绝（0x%04X）", Arrays.copyOf(new Object[]{Integer.valueOf(session.code)}, 1)));
        }
        log.log("会话已打开，等快门（松下从中断端点推事件）");

        // connect still succeeds without an interrupt endpoint, but pollEvent then always returns
        // null.
        if (eventEp == null) {
            log.log("⚠ 这台机身没有中断端点，收不到新照片通知 —— 请把结果回报给技术支持");
        }
    }

    /**
     * Sends the standard USB CLEAR_FEATURE(ENDPOINT_HALT) request to the endpoint. The result is
     * not checked and any exception is swallowed.
     */
    public final void clearHalt(final UsbEndpoint endpoint) {
        try {
            connection.controlTransfer(2, 1, 0, endpoint.getAddress(), null, 0, 2000);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /**
     * Does nothing before connect has set ptpInterface. The results of both requests are ignored
     * and exceptions are swallowed.
     */
    public final void resetCamera() {
        UsbInterface iface = ptpInterface;
        if (iface == null) {
            return;
        }
        try {
            // PTP 类请求：0x64 取消，0x66 设备复位
            connection.controlTransfer(33, 100, 0, iface.getId(), null, 0, 2000);
            connection.controlTransfer(33, 102, 0, iface.getId(), null, 0, 2000);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /**
     * Returns null when not connected or when fewer than 4 bytes come back.
     */
    public final Integer getDeviceStatus() {
        UsbInterface iface = ptpInterface;
        if (iface == null) {
            return null;
        }
        byte[] status = new byte[16];
        // PTP 类请求 0x67：读设备状态，第 2、3 字节是状态码
        if (connection.controlTransfer(161, 103, 0, iface.getId(), status, 16, 2000) < 4) {
            return null;
        }
        // Status is little-endian: bytes 0x01 and 0x20 at positions 2 and 3 give 0x2001.
        return Integer.valueOf((status[2] & 0xFF) | ((status[3] & 0xFF) << 8));
    }

    /**
     * Synchronized, so commands from different threads cannot interleave their packets on the bulk
     * endpoints.
     */
    public final synchronized PtpResponse sendCommand(int code, int timeout, int... params) {
        UsbEndpoint out = outEndpoint;
        if (out == null) {
            throw new IllegalStateException("USB 已断开");
        }
        // The id is consumed even if the send below fails.
        int txId = ++transactionId;
        // Header is 12 bytes (length, type, code, transaction id), plus 4 per parameter, so one
        // parameter gives 16.
        int length = (params.length * 4) + 12;
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        // Container type 1 marks a command.
        buffer.putShort((short) 1);
        buffer.putShort((short) code);
        buffer.putInt(txId);
        for (int param : params) {
            buffer.putInt(param);
        }
        byte[] bytes = buffer.array();
        if (connection.bulkTransfer(out, bytes, bytes.length, timeout) < 0) {
            throw new IllegalStateException("命令发不出去（相机已断开？）");
        }
        byte[] data = null;
        // 2 = 数据包，3 = 响应包
        while (true) {
            PtpContainer packet = readPacket(timeout);
            // Packets of any other type are skipped and the loop keeps reading. If several data
            // packets arrive, only the last payload is kept, and any readPacket exception
            // propagates out.
            if (packet.type != 2) {
                if (packet.type == 3) {
                    return new PtpResponse(packet.code, packet.params, data);
                }
            } else {
                data = packet.payload;
            }
        }
    }

    public final PtpContainer readPacket(int timeout) {
        UsbEndpoint in = inEndpoint;
        if (in == null) {
            throw new IllegalStateException("USB 已断开");
        }
        // Reads one container from bulk IN into a 16 KiB buffer; a result under 12, including a
        // negative timeout result, throws.
        byte[] buf = new byte[16384];
        int n = connection.bulkTransfer(in, buf, 16384, timeout);
        if (n < 12) {
            throw new IllegalStateException("相机没有回应（读到 " + n + " 字节）—— 相机关机再开一次试试");
        }
        ByteBuffer h = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN);
        int total = h.getInt(0);
        int type = h.getShort(4) & 0xFFFF;
        int code = 65535 & h.getShort(6);
        // A data container can span several transfers. Reading continues until the length in the
        // header is reached or a read returns nothing. For example, a total of 40012 arrives as
        // 16384, 16384, then 7244.
        if (type == 2) {
            ByteArrayOutputStream chunk = new ByteArrayOutputStream(Math.max(total - 12, 0));
            chunk.write(buf, 12, n - 12);
            int got = n;
            while (total > 12 && got < total) {
                int more = connection.bulkTransfer(in, buf, 16384, timeout);
                // Stopping on an empty read leaves the payload shorter than the header declared;
                // callers get only what arrived.
                if (more <= 0) {
                    break;
                }
                chunk.write(buf, 0, more);
                got += more;
            }
            return new PtpContainer(type, code, chunk.toByteArray(), new int[0]);
        }
        // Other containers keep up to 5 parameters from the words after the header; a 20-byte
        // response yields 2.
        int np = RangesKt.coerceIn((n - 12) / 4, 0, 5);
        int[] params = new int[np];
        for (int i = 0; i < np; i++) {
            params[i] = h.getInt(12 + (i * 4));
        }
        return new PtpContainer(type, code, null, params);
    }

    /**
     * 读一次中断端点；收到新对象事件时取对象信息，否则返回 null。
     */
    public final ObjectInfo pollEvent(LogSink log) throws InterruptedException {
        // Returns null at once when there is no interrupt endpoint.
        UsbEndpoint ep = eventEndpoint;
        if (ep != null) {
            byte[] evt = new byte[64];
            long start = System.currentTimeMillis();
            // The read has a 2 s timeout. A failure that returns within 500 ms counts as a fast
            // failure, while a slower one is treated as a plain timeout and resets the counter.
            int n = connection.bulkTransfer(ep, evt, 64, 2000);
            if (n < 0 && System.currentTimeMillis() - start < 500) {
                Thread.sleep(200);
                consecutiveFailures++;
                // After 10 fast failures in a row, a status request that gets no answer is taken
                // as a disconnect; otherwise polling goes on.
                if (consecutiveFailures >= 10 && getDeviceStatus() == null) {
                    throw new IllegalStateException("USB 已断开");
                }
            } else {
                consecutiveFailures = 0;
                if (n >= 12) {
                    ByteBuffer h = ByteBuffer.wrap(evt, 0, n).order(ByteOrder.LITTLE_ENDIAN);
                    int type = h.getShort(4) & 0xFFFF;
                    int evCode = 65535 & h.getShort(6);
                    // Only event containers, type 4, are examined. The first parameter at offset
                    // 12 is read when present, otherwise 0.
                    if (type == 4) {
                        int param = n >= 16 ? h.getInt(12) : 0;
                        // Codes 0xC108, 0xC109 and 0x4002 are treated as new-object events whose
                        // parameter is an object handle.
                        if (evCode != 49416 && evCode != 49417 && evCode != 16386) {
                            if (reportedEvents.add(evCode)) {
                                log.log(String.format("相机事件 0x%04X（参数 0x%08X，属性变化，不是新照片；同类不再记）", Arrays.copyOf(new Object[]{Integer.valueOf(evCode), Integer.valueOf(param)}, 2)));
                            }
                        } else {
                            log.log(String.format("相机事件 0x%04X（对象 0x%08X）", Arrays.copyOf(new Object[]{Integer.valueOf(evCode), Integer.valueOf(param)}, 2)));
                            // A zero handle is logged but not fetched.
                            if (param != 0) {
                                Object infoResult;
                                try {
                                    infoResult = sendCommand(4104, 8000, new int[]{param});
                                } catch (Throwable th) {
                                    infoResult = ResultKt.createFailure(th);
                                }
                                PtpResponse info = (PtpResponse) (infoResult instanceof Failure ? null : infoResult);
                                // If the standard request succeeds, parseObjectInfo's result is
                                // returned even when it is null; the vendor fallback runs only
                                // when the request itself fails.
                                if (info != null && info.code == 8193 && info.data != null) {
                                    return parseObjectInfo(param, info.data);
                                }
                                log.log(String.format("标准 GetObjectInfo 不通（0x%04X），改用松下 0x9110", Arrays.copyOf(new Object[]{Integer.valueOf(info != null ? info.code : 0)}, 1)));
                                Object panaResult;
                                try {
                                    panaResult = sendCommand(37136, 8000, new int[]{param});
                                } catch (Throwable th) {
                                    panaResult = ResultKt.createFailure(th);
                                }
                                PtpResponse pana = (PtpResponse) (panaResult instanceof Failure ? null : panaResult);
                                if (pana != null && pana.code == 8193 && pana.data != null) {
                                    ObjectInfo panaObject = parseObjectInfo(param, pana.data);
                                    // With the vendor command, a failed parse still yields a
                                    // placeholder JPEG entry of size 0, which downloadObject
                                    // treats as an unknown size.
                                    return panaObject != null ? panaObject : new ObjectInfo(param, MtpConstants.FORMAT_EXIF_JPEG, 0, "PANA_" + param + ".JPG");
                                }
                                log.log(String.format("松下 0x9110 也不通（0x%04X）", Arrays.copyOf(new Object[]{Integer.valueOf(pana != null ? pana.code : 0)}, 1)));
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the format at offset 4, the size at offset 8, and a name whose UTF-16 length is the
     * byte at 52, starting at 53. Data under 54 bytes gives null.
     */
    public static ObjectInfo parseObjectInfo(int handle, byte[] data) {
        if (data.length < 54) {
            return null;
        }
        try {
            ByteBuffer h = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int format = 65535 & h.getShort(4);
            int size = h.getInt(8);
            int namesChars = 255 & data[52];
            StringBuilder sb = new StringBuilder();
            // Zero characters, including the terminator, are dropped. A length byte of 3 followed
            // by 'A', 'B', 0 gives "AB". A name that runs past the data throws, and the catch
            // returns null.
            for (int i = 0; i < namesChars; i++) {
                int c = 65535 & h.getShort(53 + (i * 2));
                if (c != 0) {
                    sb.append((char) c);
                }
            }
            String name = sb.toString();
            // An empty name is replaced by a placeholder built from the handle.
            if (name.length() == 0) {
                name = "PANA_" + handle + ".JPG";
            }
            return new ObjectInfo(handle, format, size, name);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
            return null;
        }
    }

    public static boolean isSupportedPhoto(ObjectInfo obj) {
        // Either test is enough: any format passes when the name ends in .JPG in any case,
        // compared under the root locale.
        return JPEG_FORMATS.contains(Integer.valueOf(obj.format)) || obj.name.toUpperCase(Locale.ROOT).endsWith(".JPG");
    }

    public final byte[] downloadObject(ObjectInfo object, LogSink log) throws IOException {
        int total = object.size;
        int handle = object.handle;

        Object wholeResult;
        try {
            // Tries the standard whole-object request with a 30 s timeout. A missing or empty
            // payload counts as failure.
            wholeResult = sendCommand(4105, 30000, new int[]{handle});
        } catch (Throwable th) {
            wholeResult = ResultKt.createFailure(th);
        }
        PtpResponse whole = (PtpResponse) (wholeResult instanceof Failure ? null : wholeResult);
        if (whole != null && whole.code == 8193 && whole.data != null && whole.data.length != 0) {
            return whole.data;
        }

        log.log(String.format("标准 GetObject 不通（0x%04X），改用松下 0x9112 分段取", Arrays.copyOf(new Object[]{Integer.valueOf(whole != null ? whole.code : 0)}, 1)));
        final int CHUNK = 512 * 1024;
        ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? total : CHUNK);
        int received = 0;
        // With a known size, each request asks for the smaller of 512 KiB and what remains, at the
        // current offset: 1,200,000 bytes takes 524288, 524288, then 151424. With size 0 or less,
        // the loop runs until a request fails or returns a short chunk.
        while (total <= 0 || received < total) {
            int want = total > 0 ? Math.min(CHUNK, total - received) : CHUNK;
            Object partResult;
            try {
                partResult = sendCommand(37138, 20000, new int[]{handle, received, want});
            } catch (Throwable th) {
                partResult = ResultKt.createFailure(th);
            }
            if (partResult instanceof Failure) {
                partResult = null;
            }
            PtpResponse part = (PtpResponse) partResult;
            byte[] data = part != null ? part.data : null;
            if (part == null || part.code != 8193 || data == null || data.length == 0) {
                break;
            }
            out.write(data);
            received += data.length;
            // A chunk shorter than requested is taken as the end of the object.
            if (data.length < want) {
                break;
            }
        }
        // A known size not reached means a chunk failed partway: that is an error, not the photo.
        if (total > 0 && received < total) {
            throw new IOException("分段取图中断：" + received + " / " + total + " 字节");
        }
        // With an unknown size, whatever was collected is returned, which is an empty array if the
        // first chunk failed.
        return out.toByteArray();
    }
}
