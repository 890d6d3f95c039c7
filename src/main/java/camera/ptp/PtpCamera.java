/*
 * Drives a PTP still-image camera over Android's USB host API and returns captured JPEG bytes.
 * openSession finds and claims the still-image interface, resets the device if its status is not
 * 8193, handshakes, opens a session and sends a fixed series of setup commands; it must run first,
 * because the endpoints stay null until then and every command throws without them. pollEvent
 * reads the interrupt endpoint and turns photo events into an ObjectInfo through fetchObjectInfo,
 * and downloadImage fetches the bytes by GetObject, falling back to chunked 0x9211 reads. Every
 * command goes through transact or transactWithData, which build containers with buildPacket,
 * number them from the shared transactionId and collect replies with readPacket. Failures become
 * Kotlin Result failures and are mostly recovered by clearing endpoint halts.
 */
package camera.ptp;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.collections.SetsKt;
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
import java.util.Locale;
import java.util.Set;

/**
 * transact and transactWithData are synchronized on the instance, so two commands cannot
 * interleave their phases on the bulk pipes; pollEvent reads only the separate interrupt endpoint.
 */
public final class PtpCamera {
    /** Object format codes treated as JPEG (0x3801, 0x3808). */
    public static final Set JPEG_FORMATS = SetsKt.setOf(new Integer[]{MtpConstants.FORMAT_EXIF_JPEG, MtpConstants.FORMAT_JFIF});
    public final UsbDevice device;
    public final UsbDeviceConnection connection;
    /**
     * openSession sets this and the three endpoints below to the claimed interface; while they are
     * null, resetDevice sends nothing, transact, transactWithData and readPacket throw, and
     * pollEvent returns null.
     */
    public UsbInterface ptpInterface;
    public UsbEndpoint readEndpoint;
    public UsbEndpoint writeEndpoint;
    public UsbEndpoint eventEndpoint;
    /**
     * transact and transactWithData increment this before each command, and it is reset to 0
     * whenever the interface is claimed, so the first command after a claim carries id 1.
     */
    public int transactionId;
    /**
     * Time in ms of the last 0xC203 event that pollEvent acted on; repeats arriving within 400 ms
     * of it are dropped.
     */
    public long lastEventTime;

    /**
     * readPacket sets this when a data phase ends short of its declared length, and transact
     * clears it before sending, so after a command it describes only that command's read.
     */
    public String lastWarning;

    public PtpCamera(final UsbDevice device, final UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Builds a little-endian PTP container: length, type, code, transaction id, parameters, payload. */
    public static byte[] buildPacket(final int type, final int code, final int transactionId, final int[] params, final byte[] data) {
        // The header is 12 bytes (4 length, 2 type, 2 code, 4 transaction id), plus 4 per
        // parameter, plus the payload; one parameter and no data give 16, and no parameters with a
        // 2-byte payload give 14.
        final int length = params.length * 4 + 12 + (data != null ? data.length : 0);
        final ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        // Type and code are cut to their low 16 bits, which is how values such as 37383 (0x9207)
        // fit the 2-byte field.
        buffer.putShort((short) type);
        buffer.putShort((short) code);
        buffer.putInt(transactionId);
        for (final int param : params) {
            buffer.putInt(param);
        }
        if (data != null) {
            buffer.put(data);
        }
        return buffer.array();
    }

    public static boolean isJpeg(final ObjectInfo objectInfo) {
        // A listed format code suffices; otherwise the name must end in .JPG in any letter case,
        // so "a.jpg" passes but "a.jpeg" does not.
        if (!JPEG_FORMATS.contains(objectInfo.format)) {
            final String upper = objectInfo.name.toUpperCase(Locale.ROOT);
            if (!upper.endsWith(".JPG")) {
                return false;
            }
        }
        return true;
    }

    /** Sets a device property through a data-carrying transaction; clears endpoint stalls on failure. */
    public static final boolean sendButtonCommand(final PtpCamera camera, final int property, final int value) {
        // The value is sent as a 16-bit little-endian word holding only the low byte of value: 2
        // becomes {2, 0}, and 258 also becomes {2, 0}.
        final byte[] data = {(byte) (value & 0xff), (byte) 0};
        Object result;
        try {
            result = camera.transactWithData(new int[]{property}, data);
        }
        catch (final Throwable t) {
            result = ResultKt.createFailure(t);
        }
        // Any exception from transactWithData clears the halt on both bulk endpoints so the next
        // command starts on unstalled pipes, and the call then reports false.
        if ((result instanceof Failure ? ((Failure) result).exception : null) != null) {
            final UsbEndpoint readEndpoint = camera.readEndpoint;
            if (readEndpoint != null) {
                camera.clearHalt(readEndpoint);
            }
            final UsbEndpoint writeEndpoint = camera.writeEndpoint;
            if (writeEndpoint != null) {
                camera.clearHalt(writeEndpoint);
            }
            result = null;
        }
        final PtpResponse response = (PtpResponse) result;
        // Only response code 8193 (0x2001) counts as accepted, the same value every success check
        // in this class compares against.
        return response != null && response.code == 8193;
    }

    public final void clearHalt(final UsbEndpoint usbEndpoint) {
        try {
            // Standard USB CLEAR_FEATURE(ENDPOINT_HALT): request type 2 addresses an endpoint,
            // request 1 is CLEAR_FEATURE and value 0 selects the halt feature. The result is not
            // checked and exceptions are swallowed, so this never fails outward.
            this.connection.controlTransfer(2, 1, 0, usbEndpoint.getAddress(), null, 0, 2000);
        }
        catch (final Throwable t) {
            ResultKt.createFailure(t);
        }
    }

    public final void resetDevice() {
        final UsbDeviceConnection connection = this.connection;
        final UsbInterface ptpInterface = this.ptpInterface;
        if (ptpInterface == null) {
            return;
        }
        try {
            // Two class requests (type 33: host to device, class, interface recipient) with codes
            // 100 and then 102, each with a 2 s timeout; the return values are ignored and errors
            // are swallowed.
            connection.controlTransfer(33, 100, 0, ptpInterface.getId(), null, 0, 2000);
            connection.controlTransfer(33, 102, 0, ptpInterface.getId(), null, 0, 2000);
        }
        catch (final Throwable t) {
            ResultKt.createFailure(t);
        }
    }

    public final ObjectInfo fetchObjectInfo(final int handle, final LogSink logSink) throws InterruptedException {
        // Up to three attempts, each a 4104 (0x1008) request with the handle as its only parameter
        // and a 15 s timeout, sent through transactOrReset, which returns null instead of
        // throwing.
        for (int attempt = 1; attempt < 4; ++attempt) {
            final PtpResponse response = this.transactOrReset(4104, 15000, new int[]{handle});
            if (response != null && response.code == 8193) {
                final byte[] data = response.data;
                // 54 bytes is the smallest dataset that holds the name-length byte at offset 52
                // plus one name byte; shorter data counts as a failed attempt.
                if (data != null && data.length >= 54) {
                    Object parsed;
                    try {
                        final ByteBuffer order = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                        // Format is the unsigned 16-bit word at offset 4 and size the 32-bit word
                        // at offset 8. Size is read signed, so values at or above 2^31 come out
                        // negative, and downloadImage then treats them as an unknown size.
                        final int format = order.getShort(4) & 0xFFFF;
                        final int size = order.getInt(8);
                        // Byte 52 gives the name length in UTF-16 units, each read little-endian
                        // from offset 53 on, and zero units such as the terminator are skipped. A
                        // length that reaches past the data throws, and the catch turns that into
                        // a failed attempt.
                        final int nameLength = data[52] & 0xFF;
                        final StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < nameLength; ++i) {
                            final int ch = order.getShort(i * 2 + 53) & 0xFFFF;
                            if (ch != 0) {
                                sb.append((char) ch);
                            }
                        }
                        String filename = sb.toString();
                        if (filename.length() == 0) {
                            // An empty name is replaced by one built from the handle in eight hex
                            // digits, e.g. handle -16383 gives SONY_FFFFC001.JPG, which isJpeg
                            // accepts by its suffix.
                            filename = String.format("SONY_%08X.JPG", Arrays.copyOf(new Object[]{handle}, 1));
                        }
                        parsed = new ObjectInfo(handle, format, size, filename);
                    }
                    catch (final Throwable t) {
                        parsed = ResultKt.createFailure(t);
                    }
                    final ObjectInfo objectInfo = parsed instanceof Failure ? null : (ObjectInfo) parsed;
                    if (objectInfo != null) {
                        final StringBuilder sb2 = new StringBuilder("对象信息：");
                        sb2.append(objectInfo.name);
                        sb2.append("，");
                        sb2.append(objectInfo.size);
                        sb2.append(" 字节");
                        logSink.log(sb2.toString());
                        return objectInfo;
                    }
                }
            }
            final int code = response != null ? response.code : 0;
            logSink.log(String.format("第 " + attempt + " 次取对象信息没过（0x%04X），等一下再问", Arrays.copyOf(new Object[]{code}, 1)));
            // This 1.5 s pause also follows the third failure, before the fallback below.
            Thread.sleep(1500L);
        }
        logSink.log("对象信息一直取不到，直接按 JPEG 试取「最新一张」");
        // After three failures the method assumes an EXIF JPEG of size 0, which makes
        // downloadImage wait for the camera to report readiness and then use unknown-size chunking
        // if GetObject fails.
        return new ObjectInfo(handle, MtpConstants.FORMAT_EXIF_JPEG, 0, String.format("SONY_%08X.JPG", Arrays.copyOf(new Object[] { handle }, 1)));
    }

    public final void openSession(final MessageForwarder logSink) throws InterruptedException {
        final UsbDevice device = this.device;
        final int interfaceCount = device.getInterfaceCount();
        int i = 0;
        PtpInterfaceEndpoints ptpInterfaceEndpoints;
        // Interfaces are scanned in order, and the first still-image interface with both a bulk IN
        // and a bulk OUT endpoint wins; an interface lacking either is skipped.
        while (true) {
            if (i >= interfaceCount) {
                ptpInterfaceEndpoints = null;
                break;
            }
            final UsbInterface usbInterface = device.getInterface(i);
            // Interface class 6: still image (PTP)
            if (usbInterface.getInterfaceClass() == 6) {
                final int endpointCount = usbInterface.getEndpointCount();
                UsbEndpoint bulkIn = null;
                UsbEndpoint bulkOut = null;
                UsbEndpoint interruptIn = null;
                for (int j = 0; j < endpointCount; ++j) {
                    final UsbEndpoint candidate = usbInterface.getEndpoint(j);
                    // In Android's constants, endpoint type 2 is bulk, 3 is interrupt and
                    // direction 128 is IN. The first endpoint of each kind in the interface is
                    // kept, and the interrupt IN is optional.
                    final int type = candidate.getType();
                    if (type != 2) {
                        if (type == 3 && candidate.getDirection() == 128) {
                            if (interruptIn == null) {
                                interruptIn = candidate;
                            }
                        }
                    }
                    else if (candidate.getDirection() == 128) {
                        if (bulkIn == null) {
                            bulkIn = candidate;
                        }
                    }
                    else if (bulkOut == null) {
                        bulkOut = candidate;
                    }
                }
                if (bulkIn != null && bulkOut != null) {
                    ptpInterfaceEndpoints = new PtpInterfaceEndpoints(usbInterface, bulkIn, bulkOut, interruptIn);
                    break;
                }
            }
            ++i;
        }
        if (ptpInterfaceEndpoints == null) {
            throw new IllegalStateException("这台相机没有 PTP 接口（USB 模式不对？）");
        }
        final UsbInterface iface = ptpInterfaceEndpoints.usbInterface;
        final UsbEndpoint inEndpoint = ptpInterfaceEndpoints.inEndpoint;
        final UsbEndpoint outEndpoint = ptpInterfaceEndpoints.outEndpoint;
        final UsbEndpoint eventEndpoint = ptpInterfaceEndpoints.eventEndpoint;
        final UsbDeviceConnection connection = this.connection;
        // Claimed with force set to true, which detaches a kernel driver bound to the interface;
        // if the claim still fails, the method throws.
        if (!connection.claimInterface(iface, true)) {
            throw new IllegalStateException("USB 接口被别的程序占着，拔插一次数据线再试");
        }
        this.ptpInterface = iface;
        this.readEndpoint = inEndpoint;
        this.writeEndpoint = outEndpoint;
        this.eventEndpoint = eventEndpoint;
        // Reset so the first command on this claim carries transaction id 1.
        this.transactionId = 0;
        final StringBuilder sb = new StringBuilder("接口 #");
        sb.append(iface.getId());
        sb.append(" 已接管，端点 in=0x%02X out=0x%02X 事件=%s");
        final Object[] formatArgs = new Object[3];
        formatArgs[0] = inEndpoint.getAddress();
        formatArgs[1] = outEndpoint.getAddress();
        String str;
        if (eventEndpoint != null) {
            str = String.format("0x%02X", Arrays.copyOf(new Object[] { eventEndpoint.getAddress() }, 1));
        }
        else {
            str = "无";
        }
        formatArgs[2] = str;
        logSink.log(String.format(sb.toString(), formatArgs));
        final UsbInterface ptpInterface = this.ptpInterface;
        Integer status;
        if (ptpInterface != null) {
            // Class-specific GET_DEVICE_STATUS request
            final byte[] statusBuffer = new byte[16];
            // The reply must be at least 4 bytes long, and bytes 2 and 3 form the little-endian
            // status code; a shorter reply or a negative error count means no status.
            if (connection.controlTransfer(161, 103, 0, ptpInterface.getId(), statusBuffer, 16, 2000) >= 4) {
                status = ((statusBuffer[2] & 0xFF) | (statusBuffer[3] & 0xFF) << 8);
            }
            else {
                status = null;
            }
        }
        else {
            status = null;
        }
        String s;
        if (status == null) {
            s = "读设备状态：没回应";
        }
        else {
            s = String.format("设备状态 0x%04X", Arrays.copyOf(new Object[] { status }, 1));
        }
        logSink.log(s);
        // A missing status, or any status other than 8193, triggers a device reset, a halt clear
        // on both endpoints and a 300 ms pause before the handshake.
        if (status == null || status != 8193) {
            this.resetDevice();
            this.clearHalt(inEndpoint);
            this.clearHalt(outEndpoint);
            Thread.sleep(300L);
            logSink.log("已向相机发复位，重新握手");
        }
        // GetDeviceInfo as a handshake
        Object handshake;
        try {
            handshake = this.transact(4097, 5000, new int[0]);
        }
        catch (final Throwable t) {
            handshake = ResultKt.createFailure(t);
        }
        // Because exceptions from transact became a failure value, a failed handshake leads into
        // the recovery branch below instead of escaping the method.
        final PtpResponse handshakeResponse = (PtpResponse) (handshake instanceof Failure ? null : handshake);
        if (handshakeResponse != null && handshakeResponse.code == 8193) {
            logSink.log("握手成功");
        }
        else {
            // Recovery resets the device, clears halts, releases the interface and reclaims it
            // after 700 ms, restarts ids from 1 and retries the handshake once. A second failure
            // throws.
            this.resetDevice();
            this.clearHalt(inEndpoint);
            this.clearHalt(outEndpoint);
            try {
                connection.releaseInterface(iface);
            }
            catch (final Throwable t) {
                ResultKt.createFailure(t);
            }
            Thread.sleep(700L);
            if (!connection.claimInterface(iface, true)) {
                throw new IllegalStateException("重新接管 USB 接口失败，拔插一次数据线");
            }
            this.transactionId = 0;
            Object retry;
            try {
                retry = this.transact(4097, 5000, new int[0]);
            }
            catch (final Throwable t) {
                retry = ResultKt.createFailure(t);
            }
            final PtpResponse retryResponse = (PtpResponse) (retry instanceof Failure ? null : retry);
            if (retryResponse == null || retryResponse.code != 8193) {
                throw new IllegalStateException("相机不回应 PTP 命令 —— 相机关机再开一次，并确认 USB 连接设为「PC遥控」（不是 MTP、不是大容量存储）");
            }
            logSink.log("复位后握手成功");
        }
        // OpenSession with session id 1
        final int openCode = this.transact(4098, 8000, new int[] { 1 }).code;
        if (openCode != 8193) {
            throw new IllegalStateException(String.format("打开会话 被相机拒绝（0x%04X）", Arrays.copyOf(new Object[]{openCode}, 1)));
        }
        // From here on, failures are only logged. Step 1 and step 2 of the 37377 exchange run,
        // then 37378 with parameter 200, then step 3, then 37394 with parameter 1, in that order.
        this.logSdioStep(1, logSink);
        this.logSdioStep(2, logSink);
        Object extInfo;
        try {
            extInfo = this.transact(37378, 5000, new int[] { 200 });
        }
        catch (final Throwable t) {
            extInfo = ResultKt.createFailure(t);
        }
        final PtpResponse extInfoResponse = (PtpResponse) (extInfo instanceof Failure ? null : extInfo);
        String s2;
        // On success the log gives the size of the returned data, or 0 when there was none. On
        // failure it gives the response code, or 0 when the call threw.
        if (extInfoResponse != null && extInfoResponse.code == 8193) {
            final StringBuilder sb2 = new StringBuilder("扩展信息已取（");
            final byte[] data = extInfoResponse.data;
            int length;
            if (data != null) {
                length = data.length;
            }
            else {
                length = 0;
            }
            sb2.append(length);
            sb2.append(" 字节）");
            s2 = sb2.toString();
        }
        else {
            final String s3 = "取扩展信息没过（0x%04X）";
            int code2;
            if (extInfoResponse != null) {
                code2 = extInfoResponse.code;
            }
            else {
                code2 = 0;
            }
            s2 = String.format(s3, Arrays.copyOf(new Object[] { code2 }, 1));
        }
        logSink.log(s2);
        this.logSdioStep(3, logSink);
        // This call goes through transactOrReset, so a failure here also clears both endpoint
        // halts before the session is reported ready.
        final PtpResponse transactOrReset = this.transactOrReset(37394, 3000, new int[] { 1 });
        final String s4 = "声明接收模式没过（0x%04X），继续";
        int code3;
        if (transactOrReset != null) {
            code3 = transactOrReset.code;
        }
        else {
            code3 = 0;
        }
        String s5;
        if (transactOrReset != null && transactOrReset.code == 8193) {
            s5 = "已声明接收模式";
        }
        else {
            s5 = String.format(s4, Arrays.copyOf(new Object[] { code3 }, 1));
        }
        logSink.log(s5);
        logSink.log("PC遥控 已就绪，等快门");
        // Without an interrupt endpoint, pollEvent always returns null, so new photos are never
        // reported.
        if (eventEndpoint == null) {
            logSink.log("⚠ 这台机身没有中断端点，收不到新照片通知 —— 请把结果回报给技术支持");
        }
    }

    public final ObjectInfo pollEvent(final LogSink logSink) throws InterruptedException {
        final UsbEndpoint eventEndpoint = this.eventEndpoint;
        if (eventEndpoint == null) {
            return null;
        }
        final byte[] buffer = new byte[64];
        // One read of at most 64 bytes with a 2 s timeout. A timeout gives a negative count, and
        // anything shorter than the 12-byte header is ignored.
        final int bulkTransfer = this.connection.bulkTransfer(eventEndpoint, buffer, 64, 2000);
        if (bulkTransfer < 12) {
            return null;
        }
        final ByteBuffer order = ByteBuffer.wrap(buffer, 0, bulkTransfer).order(ByteOrder.LITTLE_ENDIAN);
        final int type = order.getShort(4) & 0xFFFF;
        final int eventCode = 0xFFFF & order.getShort(6);
        // Container type 4: event
        if (type != 4) {
            return null;
        }
        int param;
        // The first parameter sits at offset 12 and is read only when all 4 of its bytes arrived;
        // otherwise it counts as 0.
        if (bulkTransfer >= 16) {
            param = order.getInt(12);
        }
        else {
            param = 0;
        }
        // Event codes 16386 (0x4002), 49665 (0xC201), 49670 (0xC206) and 49677 (0xC20D) all lead
        // to fetchObjectInfo with the event's handle.
        switch (eventCode) {
            case 16386:
            case 49665:
            case 49670:
            case 49677: {
                logSink.log(String.format("相机事件 0x%04X（对象 0x%08X）", Arrays.copyOf(new Object[] { eventCode, param }, 2)));
                // Handle 0xFFFFC001 stands for the most recent capture
                int handle = param;
                // A zero handle is swapped for -16383, so an event that carries no handle still
                // fetches something.
                if (param == 0) {
                    handle = -16383;
                }
                return this.fetchObjectInfo(handle, logSink);
            }
            case 49667: {
                final long currentTimeMillis = System.currentTimeMillis();
                // Events within 400 ms of the last accepted one are dropped. The time is stored
                // before the query, so a failed query still suppresses repeats.
                if (currentTimeMillis - this.lastEventTime < 400L) {
                    return null;
                }
                this.lastEventTime = currentTimeMillis;
                Object result;
                try {
                    // Reads property 0xD215 (53781) with opcode 37380 (0x9204) and a 3 s timeout.
                    result = this.transact(37380, 3000, new int[] { 53781 });
                }
                catch (final Throwable t) {
                    result = ResultKt.createFailure(t);
                }
                final PtpResponse response = (PtpResponse) (result instanceof Failure ? null : result);
                if (response == null) {
                    return null;
                }
                final byte[] data = response.data;
                if (data == null || response.code != 8193 || data.length < 2
                        || ((data[0] & 0xFF) | (data[1] & 0xFF) << 8) < 32768) {
                    return null;
                }
                logSink.log("机内有待取照片（0xD215），取「最新一张」");
                return this.fetchObjectInfo(-16383, logSink);
            }
            default: {
                logSink.log(String.format("相机事件 0x%04X（参数 0x%08X，未处理）", Arrays.copyOf(new Object[] { eventCode, param }, 2)));
                return null;
            }
        }
    }

    public final PtpContainer readPacket(final int timeout) {
        final UsbEndpoint readEndpoint = this.readEndpoint;
        if (readEndpoint == null) {
            throw new IllegalStateException("USB 已断开");
        }
        final byte[] buffer = new byte[16384];
        int received = 0;
        // Up to four reads while the camera returns zero bytes. A negative result stops the
        // retries at once and, being under 12, throws below.
        for (int attempt = 0; attempt < 4; ++attempt) {
            received = this.connection.bulkTransfer(readEndpoint, buffer, 16384, timeout);
            if (received != 0) {
                break;
            }
        }
        // Anything shorter than a container header, including errors, throws, so a missing
        // response reaches transact as an exception.
        if (received < 12) {
            throw new IllegalStateException("相机没有回应（读到 " + received + " 字节）—— 相机关机再开一次试试");
        }
        final ByteBuffer order = ByteBuffer.wrap(buffer, 0, received).order(ByteOrder.LITTLE_ENDIAN);
        final int declaredLength = order.getInt(0);
        final int type = order.getShort(4) & 0xFFFF;
        final int code = order.getShort(6) & 0xFFFF;
        // Container type 2: data phase, possibly spread over several transfers
        if (type == 2) {
            // The declared length includes the 12-byte header: declared 40012 means 40000 payload
            // bytes, arriving as 16372 after the header of the first read, then 16384, then 7244.
            final int payloadLength = declaredLength - 12;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(payloadLength, 0));
            // Later reads reuse the same buffer, which works because each chunk is copied into the
            // stream before the next read.
            byteArrayOutputStream.write(buffer, 12, received - 12);
            int emptyReads = 0;
            // Reading continues until the byte count reaches the declared length, and stops early
            // on an error or after four empty reads in a row. A declared length of 12 or less
            // reads nothing more.
            while (declaredLength > 12 && received < declaredLength) {
                final int chunk = this.connection.bulkTransfer(readEndpoint, buffer, 16384, timeout);
                if (chunk < 0) {
                    break;
                }
                if (chunk != 0) {
                    byteArrayOutputStream.write(buffer, 0, chunk);
                    received += chunk;
                    emptyReads = 0;
                    continue;
                }
                if (++emptyReads > 3) {
                    break;
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // A short read is not an error: the partial payload is returned, and the shortfall is
            // recorded in lastWarning for downloadImage to log.
            if (declaredLength > 12 && received < declaredLength) {
                this.lastWarning = "声明 " + payloadLength + " 字节，只读到 " + byteArray.length;
            }
            return new PtpContainer(type, code, byteArray, new int[0]);
        }
        // Non-data containers carry up to five 32-bit parameters after the header: 20 bytes give
        // (20 - 12) / 4 = 2, and bytes beyond the fifth parameter are ignored.
        final int paramCount = RangesKt.coerceIn((received - 12) / 4, 0, 5);
        final int[] params = new int[paramCount];
        for (int i = 0; i < paramCount; ++i) {
            params[i] = order.getInt(i * 4 + 12);
        }
        return new PtpContainer(type, code, null, params);
    }

    public final byte[] downloadImage(final ObjectInfo objectInfo, final LogSink logSink) throws IOException, InterruptedException {
        final int handle = objectInfo.handle;
        final int size = objectInfo.size;
        // A size of 0 or less means unknown, as in fetchObjectInfo's fallback, so the camera must
        // first report readiness within 60 s or an empty array is returned.
        if (size <= 0 && !this.waitForCameraReady(logSink, 60000L)) {
            return new byte[0];
        }
        // Up to three GetObject rounds, each with a 60 s timeout. length is -1 when there was no
        // response or no data phase.
        for (int n = 1; n < 4; ++n) {
            // GetObject
            final PtpResponse transactOrReset = this.transactOrReset(4105, 60000, new int[] { handle });
            final byte[] data;
            int length;
            if (transactOrReset != null && (data = transactOrReset.data) != null) {
                length = data.length;
            }
            else {
                length = -1;
            }
            if (transactOrReset != null && transactOrReset.code == 8193 && length > 0) {
                final byte[] data2 = transactOrReset.data;
                // Accept only a complete JPEG (SOI at start, EOI at end)
                if (data2.length >= 4096 && (data2[0] & 0xFF) == 0xFF && (data2[1] & 0xFF) == 0xD8 && (data2[data2.length - 2] & 0xFF) == 0xFF && (data2[data2.length - 1] & 0xFF) == 0xD9) {
                    // The data must also be at least 4096 bytes, so a tiny but correctly framed
                    // payload is rejected.
                    return data2;
                }
                // lastWarning still holds readPacket's note from this GetObject, because transact
                // clears it only before sending.
                final String lastWarning = this.lastWarning;
                String k;
                if (lastWarning == null || (k = "（" + lastWarning + "）") == null) {
                    k = "";
                }
                logSink.log(new StringBuilder("第 " + n + " 轮拿到 " + length + " 字节但不是完整 JPEG").append(k).toString());
            }
            else {
                logSink.log(String.format("第 " + n + " 轮取图：应答 0x%04X，数据 %s", Arrays.copyOf(new Object[]{transactOrReset != null ? transactOrReset.code : 0, (length < 0) ? "无" : (length + " 字节")}, 2)));
            }
            // The method waits up to 20 s between rounds, after rounds 1 and 2 only. If the camera
            // never reports ready, the remaining rounds are skipped and the chunked path runs.
            if (n < 3 && !this.waitForCameraReady(logSink, 20000L)) {
                break;
            }
        }
        logSink.log("改用索尼 0x9211 分段取");
        // The buffer starts at the known size, or at one 512 KiB chunk when the size is unknown.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((size > 0) ? size : 524288);
        int offset = 0;
        // With unknown size it loops until a chunk is shorter than asked or a request fails. The
        // result is returned without a JPEG check; a known size not reached gives an empty result.
        while (size <= 0 || offset < size) {
            int min;
            if (size > 0) {
                // Each request asks for at most 524288 bytes: size 1200000 gives 524288, 524288
                // and then 151424, after which offset equals size and the loop ends.
                min = Math.min(524288, size - offset);
            }
            else {
                min = 524288;
            }
            // The parameters are the handle, the offset, 0 and the requested count, with a 30 s
            // timeout through transactOrReset.
            final PtpResponse transactOrReset2 = this.transactOrReset(37393, 30000, new int[] { handle, offset, 0, min });
            byte[] chunk;
            if (transactOrReset2 != null) {
                chunk = transactOrReset2.data;
            }
            else {
                chunk = null;
            }
            if (transactOrReset2 == null || transactOrReset2.code != 8193 || chunk == null || chunk.length == 0) {
                logSink.log(String.format("0x9211 应答 0x%04X，数据 %s", Arrays.copyOf(new Object[]{transactOrReset2 != null ? transactOrReset2.code : 0, (chunk != null) ? (chunk.length + " 字节") : "无"}, 2)));
                break;
            }
            byteArrayOutputStream.write(chunk);
            offset += chunk.length;
            // A chunk shorter than requested is taken as the end of the object.
            if (chunk.length < min) {
                break;
            }
        }
        return size > 0 && offset < size ? new byte[0] : byteArrayOutputStream.toByteArray();
    }

    public final void logSdioStep(final int step, final MessageForwarder messageSink) {
        Object o;
        try {
            // Opcode 37377 with the step number and two zeros. Any exception is logged as code 0,
            // and nothing is returned, so callers cannot tell success from failure.
            o = this.transact(37377, 5000, new int[] { step, 0, 0 });
        }
        catch (final Throwable t) {
            o = ResultKt.createFailure(t);
        }
        final PtpResponse ptpResponse = (PtpResponse) (o instanceof Failure ? null : o);
        String message;
        if (ptpResponse != null && ptpResponse.code == 8193) {
            message = "SDIO 握手第 " + step + " 步 OK";
        }
        else {
            int code = 0;
            if (ptpResponse != null) {
                code = ptpResponse.code;
            }
            message = String.format("SDIO 握手第 " + step + " 步没过（0x%04X）", Arrays.copyOf(new Object[]{code}, 1));
        }
        messageSink.log(message);
    }

    public final boolean fireShutter(final LogSink logSink) throws InterruptedException {
        logSink.log("App 触发快门：半按");
        // Property 53953 (0xD2C1) is set to 2, logged as the half press. A refusal returns false
        // before any full press is tried.
        if (!sendButtonCommand(this, 53953, 2)) {
            logSink.log("半按被拒");
            return false;
        }
        Thread.sleep(400L);
        logSink.log("App 触发快门：全按");
        // After 400 ms, property 53954 (0xD2C2) is set to 2 as the full press, and this result is
        // what the method returns.
        final boolean sendButtonCommand = sendButtonCommand(this, 53954, 2);
        Thread.sleep(300L);
        // After 300 ms both properties go back to 1, full press first, whether or not the full
        // press was accepted; these results are ignored.
        sendButtonCommand(this, 53954, 1);
        sendButtonCommand(this, 53953, 1);
        String s;
        if (sendButtonCommand) {
            s = "已触发，等相机把照片交出来";
        }
        else {
            s = "全按被拒";
        }
        logSink.log(s);
        return sendButtonCommand;
    }

    public final synchronized PtpResponse transact(final int opcode, final int timeout, final int... params) {
        final UsbEndpoint writeEndpoint = this.writeEndpoint;
        if (writeEndpoint == null) {
            throw new IllegalStateException("USB 已断开");
        }
        // The id is incremented before sending, so an id is never reused, even when the send
        // fails.
        final int id = ++this.transactionId;
        // Cleared per command, so reading the response packet keeps a short data packet's note.
        this.lastWarning = null;
        byte[] payload = null;
        // Command container type 1 with no payload; host-to-camera data phases go through
        // transactWithData instead.
        final byte[] command = buildPacket(1, opcode, id, params, null);
        if (this.connection.bulkTransfer(writeEndpoint, command, command.length, timeout) < 0) {
            throw new IllegalStateException("命令发不出去（相机已断开？）");
        }
        // Containers are read until the response (type 3). A data container (type 2) becomes the
        // payload, the last one winning if several arrive, and any other type is skipped.
        // readPacket throws when nothing arrives, which ends the loop with an exception.
        while (true) {
            final PtpContainer packet = this.readPacket(timeout);
            final int type = packet.type;
            final int code = packet.code;
            final byte[] packetPayload = packet.payload;
            final int[] packetParams = packet.params;
            if (type != 2) {
                if (type != 3) {
                    continue;
                }
                // The response data is null when the command had no data phase.
                return new PtpResponse(code, packetParams, payload);
            }
            payload = packetPayload;
        }
    }

    public final synchronized PtpResponse transactWithData(final int[] params, final byte[] data) {
        final UsbEndpoint writeEndpoint = this.writeEndpoint;
        if (writeEndpoint == null) {
            throw new IllegalStateException("USB 已断开");
        }
        final int id = this.transactionId + 1;
        this.transactionId = id;
        // The command and data containers share opcode 37383 (0x9207) and the same id. params
        // holds the property code, and the data container is 12 header bytes plus the payload, 14
        // bytes for a 2-byte value.
        final byte[] command = buildPacket(1, 37383, id, params, null);
        if (this.connection.bulkTransfer(writeEndpoint, command, command.length, 5000) < 0) {
            throw new IllegalStateException("命令发不出去");
        }
        final byte[] dataPacket = buildPacket(2, 37383, id, new int[0], data);
        if (this.connection.bulkTransfer(writeEndpoint, dataPacket, dataPacket.length, 5000) < 0) {
            throw new IllegalStateException("数据发不出去");
        }
        int type;
        int code;
        int[] responseParams;
        // Reads until the response container; any data containers from the camera are discarded,
        // and the response carries no data. Unlike transact, this method leaves lastWarning as it
        // was.
        do {
            final PtpContainer packet = this.readPacket(5000);
            type = packet.type;
            code = packet.code;
            responseParams = packet.params;
        } while (type != 3);
        return new PtpResponse(code, responseParams, null);
    }

    public final PtpResponse transactOrReset(final int opcode, final int timeout, final int[] params) {
        System.currentTimeMillis();
        Object o;
        try {
            o = this.transact(opcode, timeout, params);
        }
        catch (final Throwable t) {
            o = ResultKt.createFailure(t);
        }
        // On any failure, both bulk endpoints get a halt clear so a stalled pipe does not break
        // the next command, and null is returned; callers treat null like a failed response code.
        if ((o instanceof Failure ? ((Failure) o).exception : null) != null) {
            System.currentTimeMillis();
            final UsbEndpoint readEndpoint = this.readEndpoint;
            if (readEndpoint != null) {
                this.clearHalt(readEndpoint);
            }
            final UsbEndpoint writeEndpoint = this.writeEndpoint;
            if (writeEndpoint != null) {
                this.clearHalt(writeEndpoint);
            }
            o = null;
        }
        return (PtpResponse) o;
    }

    /** Polls device property 0xD215 until it reports a pending photo or the timeout passes. */
    public final boolean waitForCameraReady(final LogSink logSink, final long timeoutMillis) throws InterruptedException {
        // The timeout is checked only before each poll, so the call can run past it by one round:
        // up to 4 s for the property read, 8 s for the object-info probe and the 300 ms pause.
        final long start = System.currentTimeMillis();
        int lastStatus = -1;
        int polls = 0;
        while (System.currentTimeMillis() - start < timeoutMillis) {
            Object o;
            try {
                o = this.transact(37380, 4000, new int[] { 53781 });
            }
            catch (final Throwable t) {
                o = ResultKt.createFailure(t);
            }
            final Throwable error = (o instanceof Failure ? ((Failure) o).exception : null);
            // status stays null when the read threw or returned no usable 16-bit value; only a
            // read that threw clears the endpoint halts.
            Integer status = null;
            if (error != null) {
                final UsbEndpoint readEndpoint = this.readEndpoint;
                if (readEndpoint != null) {
                    this.clearHalt(readEndpoint);
                }
                final UsbEndpoint writeEndpoint = this.writeEndpoint;
                if (writeEndpoint != null) {
                    this.clearHalt(writeEndpoint);
                }
                o = null;
            }
            final PtpResponse ptpResponse = (PtpResponse) o;
            if (ptpResponse != null) {
                final byte[] data = ptpResponse.data;
                if (data != null && ptpResponse.code == 8193 && data.length >= 2) {
                    status = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
                }
            }
            ++polls;
            // A status is logged only when it differs from the previous one, not on every poll.
            if (status != null && status.intValue() != lastStatus) {
                logSink.log(String.format("相机状态 0xD215=0x%04X", Arrays.copyOf(new Object[] { status }, 1)));
                lastStatus = status;
            }
            // Ready when the high bit is set (value at least 0x8000), the same test that pollEvent
            // applies.
            if (status != null && status.intValue() >= 32768) {
                logSink.log("相机说照片好了（等了 " + (System.currentTimeMillis() - start) / 1000L + " 秒）");
                return true;
            }
            // On every fourth poll (4, 8, 12 and so on) that yields no status, object info for the
            // latest handle -16383 is probed, and a success with data also counts as ready. polls
            // counts every poll, so polls that do return a status never trigger the probe.
            if (status == null && polls % 4 == 0) {
                final PtpResponse transactOrReset = this.transactOrReset(4104, 8000, new int[] { -16383 });
                if (transactOrReset != null && transactOrReset.code == 8193 && transactOrReset.data != null) {
                    logSink.log("相机给出对象信息了，可以取（等了 " + (System.currentTimeMillis() - start) / 1000L + " 秒）");
                    return true;
                }
            }
            Thread.sleep(300L);
        }
        // Seconds are integer-divided for the log, so 20000 ms shows as 20.
        logSink.log("等了 " + timeoutMillis / 1000L + " 秒相机仍没说照片就绪");
        return false;
    }
}
