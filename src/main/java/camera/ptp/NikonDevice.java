/*
 * Talks to a camera over USB in user space using PTP containers. openSession claims the first
 * class-6 interface that has bulk IN and bulk OUT endpoints, checks device status, handshakes with
 * GetDeviceInfo (one reset-and-retry), opens session 1 and records the handles already on the
 * card. Every command goes through sendCommand, which writes a command container on bulk OUT and
 * loops over readPacket until a response container arrives; sendCommandWithRecovery wraps it with
 * halt clearing and a reset after three failures in a row. Events from the interrupt endpoint
 * (readEvent) or the vendor query (findFirstObject) lead to fetchObjectInfo, and downloadImage
 * then pulls the JPEG bytes. The endpoints, transactionId, supportedOps, skippedHandles,
 * failureCount and lastError are shared mutable state that openSession must fill first.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 手机 ⇄ 相机的用户态 PTP 通讯端：接管 USB 接口、握手并打开会话，
 * 收相机事件取对象信息，再把照片下载下来。
 *
 * 用到的传输：Bulk OUT 发命令、Bulk IN 收数据和回应、一个可选的
 * Interrupt IN（相机事件）、endpoint0 上的 Class 控制传输。
 */
public final class NikonDevice {

    /** 对象格式码在这里面的直接认作 JPEG。 */
    public static final Set<Integer> JPEG_FORMATS = SetsKt.setOf(new Integer[]{MtpConstants.FORMAT_EXIF_JPEG, MtpConstants.FORMAT_JFIF});

    /**
     * USB device whose interfaces openSession scans; fixed for the lifetime of the object.
     */
    public final UsbDevice device;
    /**
     * Connection used for every bulk and control transfer; this class claims and releases
     * interfaces on it but never closes it.
     */
    public final UsbDeviceConnection connection;

    /**
     * Set by openSession after a successful claim; resetDevice does nothing while it is null.
     */
    public UsbInterface ptpInterface;
    /**
     * Bulk IN endpoint read by readPacket; null before openSession, which makes readPacket throw.
     */
    public UsbEndpoint inEndpoint;
    /**
     * Bulk OUT endpoint for command containers; sendCommand throws while it is null.
     */
    public UsbEndpoint outEndpoint;
    /**
     * Optional interrupt IN endpoint for events; when null, readEvent always returns null.
     */
    public UsbEndpoint eventEndpoint;
    /**
     * Last transaction id used; sendCommand pre-increments it, so after a reset to 0 the next
     * command carries id 1.
     */
    public int transactionId = 0;

    // 开会话时卡上已有的对象句柄，收到这些句柄的事件时跳过。只在接管接口时清空。
    public final HashSet<Integer> skippedHandles = new HashSet<>();

    /**
     * Operation codes from GetDeviceInfo, refilled by parseSupportedOps; findFirstObject and
     * waitForCameraReady check it for 0x90C7 and 0x90C8, and sendCommandWithRecovery removes codes
     * the camera rejects.
     */
    public final HashSet<Integer> supportedOps = new HashSet<>();

    /**
     * Consecutive failed commands in sendCommandWithRecovery; any returned response sets it back
     * to 0, and the third failure in a row triggers a reset.
     */
    public int failureCount = 0;
    /**
     * Note about the last short data packet; sendCommand clears it, readPacket sets it, and
     * downloadImage appends it to its log.
     */
    public String lastError = null;

    /**
     * Only stores the device and connection; no USB traffic happens until openSession.
     */
    public NikonDevice(UsbDevice usbDevice, UsbDeviceConnection connection) {
        this.device = usbDevice;
        this.connection = connection;
    }

    /** 格式码是 JPEG 的直接算；否则看文件名是否以 .JPG 结尾（不分大小写）。 */
    public static boolean isJpegObject(ObjectInfo obj) {
        if (JPEG_FORMATS.contains(obj.format)) return true;
        // Locale.ROOT keeps the upper-casing independent of the device language, so a name like
        // photo.jpg matches .JPG.
        String upper = obj.name.toUpperCase(Locale.ROOT);
        return upper.endsWith(".JPG");
    }

    // ---- USB 控制 ----

    public final void resetDevice() {
        UsbDeviceConnection conn = connection;
        UsbInterface usbInterface = ptpInterface;
        // Without a claimed interface there is no interface number to address, so the reset is
        // skipped.
        if (usbInterface == null) return;
        try {
            int id = usbInterface.getId();
            // Class requests (0x21: host to device, class, interface recipient) addressed to the
            // interface number, with no data stage and a 2 second timeout each.
            conn.controlTransfer(0x21, 0x64, 0, id, null, 0, 2000); // Cancel Request
            conn.controlTransfer(0x21, 0x66, 0, id, null, 0, 2000); // Device Reset Request
        } catch (Throwable e) {
            // The exception is wrapped and dropped, so a failed reset leaves no trace and the
            // caller carries on.
            ResultKt.createFailure(e);
        }
    }

    /** 清除端点的 HALT 状态。 */
    public final void clearEndpointHalt(UsbEndpoint endpoint) {
        try {
            // Request type 0x02 is a standard request to an endpoint; feature selector 0 is
            // ENDPOINT_HALT and the index is the endpoint address.
            connection.controlTransfer(0x02, 0x01, 0, endpoint.getAddress(), null, 0, 2000); // ENDPOINT_CLEAR_FEATURE
        } catch (Throwable e) { ResultKt.createFailure(e); }
    }

    // ---- 事件 ----

    /** 从中断端点读一个事件，赶去取对应的对象信息。没事件返回 null。 */
    public final ObjectInfo readEvent(MessageForwarder messageForwarder) throws InterruptedException {
        UsbEndpoint endpoint = eventEndpoint;
        if (endpoint == null) return null;

        // An event container is a 12-byte header plus a few u32 parameters, so 64 bytes suffice;
        // the 1.5 second timeout keeps each poll short.
        byte[] buf = new byte[64];
        int read = connection.bulkTransfer(endpoint, buf, 64, 1500);
        // A timeout gives a negative count and a partial header gives under 12; both mean no
        // event.
        if (read < 12) return null;

        ByteBuffer buffer = ByteBuffer.wrap(buf, 0, read).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 4-5 hold the container type and 6-7 the event code; only type 4 (event) goes on.
        int type = buffer.getShort(4) & 0xFFFF;
        int eventCode = buffer.getShort(6) & 0xFFFF;
        if (type != 4 /* PTP_PC_EVENT */) return null;

        // The first parameter sits right after the header at offset 12; a bare 12-byte event
        // passes 0, which fetchObjectInfo turns into 0xFFFF0001.
        int eventParam = read >= 16 ? buffer.getInt(12) : 0;
        return fetchObjectInfo(eventCode, eventParam, messageForwarder);
    }

    /**
     * 0x4002 / 0xC101 / 0xC102 事件：取该对象的信息，最多问四次；其它事件只记一句日志。
     * 句柄为 0 时改用 0xFFFF0001。
     */
    public final ObjectInfo fetchObjectInfo(int code, int objectHandle, MessageForwarder messageSink) throws InterruptedException {
        // Only these three codes lead to a lookup; any other event is logged with its parameter
        // and yields null.
        if (code != 0x4002 && code != 0xC101 && code != 0xC102) {
            messageSink.log(String.format("相机事件 0x%04X（参数 0x%08X，未处理）", code, objectHandle));
            return null;
        }
        // The substitution happens before the skip check, so a handle of 0 is looked up in
        // skippedHandles as 0xFFFF0001.
        int object = objectHandle == 0 ? 0xFFFF0001 : objectHandle;

        // Handles recorded by openSession were already on the card; their events return null
        // without a log line.
        if (skippedHandles.contains(object)) return null;

        messageSink.log(String.format("相机事件 0x%04X（对象 0x%08X）", code, object));

        ObjectInfo obj = null;
        // Tries i = 1 to 4; each try first waits for the camera to stop reporting busy, then sends
        // GetObjectInfo (0x1008) with a 15 second timeout.
        for (int i = 1; i < 5; i++) {
            waitForCameraReady(10000L, messageSink);
            PtpResponse response = sendCommandWithRecovery(0x1008, 15000, new int[]{object});
            if (response != null && response.code == 0x2001 && response.data != null) {
                byte[] objectInfo = response.data;
                ObjectInfo parseObjectInfo;
                // The name length byte is at offset 52, so under 54 bytes there can be no name and
                // the try counts as a failed parse.
                if (objectInfo.length < 54) {
                    parseObjectInfo = null;
                } else {
                    Object parsed;
                    try {
                        // ObjectInfo：4 处格式码，8 处大小，52 处文件名长度，53 起 UTF-16 文件名
                        ByteBuffer buffer2 = ByteBuffer.wrap(objectInfo).order(ByteOrder.LITTLE_ENDIAN);
                        int format = buffer2.getShort( 4) & 0xFFFF;
                        int compressedsize = buffer2.getInt( 8);
                        int filenamelength = objectInfo[52] & 0xFF;
                        StringBuilder str = new StringBuilder();

                        // Reads filenamelength UTF-16LE units from offset 53, dropping zero units
                        // such as the terminator; a length of 3 reads offsets 53, 55 and 57. A
                        // length running past the buffer makes getShort throw, and the catch turns
                        // that into null.
                        for (int i2 = 0; i2 < filenamelength; i2++) {
                            int digit = buffer2.getShort((i2 * 2) + 53) & 0xFFFF;
                            if (digit != 0) {
                                str.append((char) digit);
                            }
                        }

                        String fileName = str.toString();
                        parsed = new ObjectInfo(object, format, compressedsize, fileName);
                    } catch (Throwable e) { parsed = ResultKt.createFailure(e); }
                    // Result.fold(onSuccess = { it }, onFailure = { null })
                    parseObjectInfo = (parsed instanceof Failure) ? null : (ObjectInfo) parsed;
                }
                ObjectInfo nikonObj = parseObjectInfo;
                // A named object is accepted at once; an empty name is accepted only on the fourth
                // try, with a fallback name.
                if (nikonObj != null && (nikonObj.name.length() > 0 || i == 4)) {
                    if (nikonObj.name.length() == 0) {
                        // The fallback puts the handle in eight upper-case hex digits, so handle
                        // 0x1A gives 0000001A before .JPG.
                        String str2 = String.format("NIKON_%08X.JPG", Arrays.copyOf(new Object[]{object}, 1));
                        nikonObj = new ObjectInfo(nikonObj.handle, nikonObj.format, nikonObj.size, str2);
                    }
                    obj = nikonObj;
                    messageSink.log("对象信息：" + obj.name + "，" + obj.size + " 字节");
                    return obj;
                }
                messageSink.log("第 " + i + " 次取到的对象信息还没填完（文件名为空），再问一次");
            } else {
                String fmt = "第 " + i + " 次取对象信息没过（0x%04X），等一下再问";
                // A null response, meaning sendCommandWithRecovery failed, is logged as code
                // 0x0000.
                int objectResponse = response != null ? response.code : 0;
                messageSink.log(String.format(fmt, Arrays.copyOf(new Object[]{Integer.valueOf(objectResponse)}, 1)));
            }
            // Each unsuccessful try sleeps one second, the fourth included, after which obj is
            // still null and null is returned.
            Thread.sleep(1000L);
        }
        return obj;
    }

    // ---- 接管接口 → 握手 → 开会话 → 记下卡上已有的对象 ----

    public final void openSession(MessageForwarder messageForwarder) throws InterruptedException {
        UsbDevice usbDevice = device;
        // 找 Class 6 的接口：要有 Bulk IN 和 Bulk OUT，中断 IN 可有可无。
        UsbInterface interfaze = null;
        UsbEndpoint bulkIn = null, bulkOut = null, intrIn = null;
        // Takes the first class-6 interface having both a bulk IN and a bulk OUT endpoint;
        // interfaces lacking either are passed over.
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == 6) {
                int endpointCount = usbInterface.getEndpointCount();
                UsbEndpoint interruptIn = null;
                UsbEndpoint bulkIn2 = null;
                UsbEndpoint bulkOut2 = null;
                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    int type = endpoint.getType();
                    // Endpoint type 2 is bulk and 3 is interrupt; direction 128 means IN. Within
                    // one interface only the first endpoint of each kind is kept.
                    if (type != 2) {
                        if (type == 3 && endpoint.getDirection() == 128 && interruptIn == null) {
                            interruptIn = endpoint;
                        }
                    } else if (endpoint.getDirection() == 128) {
                        if (bulkIn2 == null) {
                            bulkIn2 = endpoint;
                        }
                    } else if (bulkOut2 == null) {
                        bulkOut2 = endpoint;
                    }
                }
                if (bulkIn2 != null && bulkOut2 != null) {
                    interfaze = usbInterface;
                    bulkOut = bulkOut2;
                    bulkIn = bulkIn2;
                    intrIn = interruptIn;
                    break;
                }
            }
        }
        if (interfaze == null) throw new IllegalStateException("这台相机没有 PTP 接口（USB 模式不对？）");

        UsbDeviceConnection conn = connection;
        // force = true detaches a kernel driver bound to the interface before claiming it.
        if (!conn.claimInterface(interfaze, true)) {
            throw new IllegalStateException("USB 接口被别的程序占着，拔插一次数据线再试");
        }
        this.ptpInterface = interfaze;
        this.inEndpoint = bulkIn;
        this.outEndpoint = bulkOut;
        this.eventEndpoint = intrIn;
        // A newly claimed interface starts a fresh transaction count, and the skip list is rebuilt
        // below from the card.
        this.transactionId = 0;
        skippedHandles.clear();

        String takenOver = "接口 #" + interfaze.getId() + " 已接管，端点 in=0x%02X out=0x%02X 事件=%s";
        messageForwarder.log(String.format(takenOver, Arrays.copyOf(new Object[]{Integer.valueOf(bulkIn.getAddress()), Integer.valueOf(bulkOut.getAddress()), intrIn != null ? String.format("0x%02X", Arrays.copyOf(new Object[]{Integer.valueOf(intrIn.getAddress())}, 1)) : "无"}, 3)));

        Integer device_status;
        UsbInterface ifc = ptpInterface;
        if (ifc != null) {
            byte[] data = new byte[16];
            // GET_DEVICE_STATUS：第 2~3 字节是状态码
            int n = conn.controlTransfer(0xA1, 0x67, 0, ifc.getId(), data, 16, 2000);
            // Fewer than 4 bytes leaves no status word and gives null; bytes 01 20 at offsets 2-3
            // give 0x2001.
            device_status = n >= 4 ? (data[2] & 0xFF | ((data[3] & 0xFF) << 8)) : null;
        } else {
            device_status = null;
        }
        messageForwarder.log(device_status == null ? "读设备状态：没回应" : String.format("设备状态 0x%04X", Arrays.copyOf(new Object[]{device_status}, 1)));
        // Any status other than OK, no answer included, triggers cancel and reset, clears both
        // bulk halts and waits 300 ms before the handshake.
        if (device_status == null || device_status.intValue() != 0x2001) {
            resetDevice();
            clearEndpointHalt(bulkIn);
            clearEndpointHalt(bulkOut);
            Thread.sleep(300L);
            messageForwarder.log("已向相机发复位，重新握手");
        }
        Object handshakeResult;
        // GetDeviceInfo (0x1001) is the handshake; an exception and a non-OK code are handled
        // alike.
        try { handshakeResult = sendCommand(0x1001, 8000, new int[0]); } catch (Throwable e) { handshakeResult = ResultKt.createFailure(e); }
        // Result.fold(onSuccess = { it }, onFailure = { null })
        PtpResponse handshake = (handshakeResult instanceof Failure) ? null : (PtpResponse) handshakeResult;
        if (handshake != null && handshake.code == 0x2001) {
            parseSupportedOps(handshake.data);
            messageForwarder.log("握手成功");
        } else {
            // Recovery: reset, clear halts, release and re-claim the interface after 700 ms,
            // restart transaction ids and try GetDeviceInfo once more; a second failure aborts
            // openSession.
            resetDevice();
            clearEndpointHalt(bulkIn);
            clearEndpointHalt(bulkOut);
            try { conn.releaseInterface(interfaze); } catch (Throwable e) { ResultKt.createFailure(e); }
            Thread.sleep(700L);
            if (!conn.claimInterface(interfaze, true)) {
                throw new IllegalStateException("重新接管 USB 接口失败，拔插一次数据线");
            }
            transactionId = 0;
            Object retryResult;
            try { retryResult = sendCommand(0x1001, 8000, new int[0]); } catch (Throwable e) { retryResult = ResultKt.createFailure(e); }
            PtpResponse retryHandshake = (retryResult instanceof Failure) ? null : (PtpResponse) retryResult;
            if (retryHandshake == null || retryHandshake.code != 0x2001) {
                throw new IllegalStateException("相机不回应 PTP 命令 —— 相机关机再开一次，并确认「USB 数据连接」设为 MTP/PTP、「USB 供电」关掉");
            }
            parseSupportedOps(retryHandshake.data);
            messageForwarder.log("复位后握手成功");
        }

        // Logs whether the event query and readiness query codes were listed; without them
        // findFirstObject and waitForCameraReady return at once.
        Set<Integer> set = supportedOps;
        String s = "相机支持 " + set.size() + " 条命令（事件查询 ";
        String s2 = s + (set.contains(0x90C7) ? "有" : "无") + "、就绪查询 ";
        String s3 = s2 + (set.contains(0x90C8) ? "有" : "无") + "）";
        messageForwarder.log(s3);

        // OpenSession (0x1002) with session id 1 has no catch, so a transfer failure propagates to
        // the caller.
        int sessionCode = sendCommand(0x1002, 8000, new int[]{1}).code;
        if (sessionCode != 0x2001) {
            throw new IllegalStateException(String.format("打开会话 被相机拒绝（0x%04X）", new Object[]{Integer.valueOf(sessionCode)}));
        }

        // 记下各存储（最多 4 个）上已有的对象句柄，之后遇到这些句柄的事件就跳过。
        Object storageResult;
        // GetStorageIDs (0x1004) answers with a u32 count followed by u32 storage ids.
        try { storageResult = sendCommand(0x1004, 8000, new int[0]); } catch (Throwable e) { storageResult = ResultKt.createFailure(e); }
        PtpResponse storageResponse = (storageResult instanceof Failure) ? null : (PtpResponse) storageResult;
        int skipped = 0;
        byte[] msgdata = storageResponse != null ? storageResponse.data : null;
        if (msgdata != null && storageResponse.code == 0x2001 && msgdata.length >= 4) {
            ByteBuffer buffer = ByteBuffer.wrap(msgdata).order(ByteOrder.LITTLE_ENDIAN);
            // At most four storages are read; with a count of 2 the ids sit at offsets 4 and 8, so
            // the data must be at least 12 bytes.
            int storage_count = Math.min(buffer.getInt(0), 4);
            for (int i3 = 0; i3 < storage_count; i3++) {
                int storage = (i3 * 4) + 4;
                if ((i3 * 4) + 8 > msgdata.length) break;
                int storage_id = buffer.getInt(storage);
                Object handlesResult;
                // GetObjectHandles (0x1007) per storage with the other two parameters 0; a failure
                // for one storage only leaves its handles out.
                try { handlesResult = sendCommand(0x1007, 15000, new int[]{storage_id, 0, 0}); } catch (Throwable e) { handlesResult = ResultKt.createFailure(e); }
                // Result.fold(onSuccess = { it }, onFailure = { null })
                PtpResponse handlesResponse = (handlesResult instanceof Failure) ? null : (PtpResponse) handlesResult;
                byte[] handlesData = handlesResponse != null ? handlesResponse.data : null;
                if (handlesData != null && handlesResponse.code == 0x2001 && handlesData.length >= 4) {
                    ByteBuffer buffer2 = ByteBuffer.wrap(handlesData).order(ByteOrder.LITTLE_ENDIAN);
                    int handle_count = buffer2.getInt(0);
                    // Same layout, u32 count then u32 handles; the loop stops at the end of the
                    // data if the count claims more.
                    for (int i4 = 0; i4 < handle_count; i4++) {
                        if ((i4 * 4) + 8 > handlesData.length) break;
                        skippedHandles.add(Integer.valueOf(buffer2.getInt((i4 * 4) + 4)));
                        skipped++;
                    }
                }
            }
        }
        // A zero count, also when every query failed, is logged as the card being invisible; new
        // shots are still reported.
        messageForwarder.log(skipped > 0 ? "会话已打开：卡上 " + skipped + " 张已跳过，等快门" : "会话已打开：卡内容不可见（只推新拍的），等快门");

        if (intrIn == null) {
            messageForwarder.log("⚠ 这台机身没有中断端点，只能靠 CheckEvent 轮询");
        }
    }

    /** 从 GetDeviceInfo 的数据里读出相机支持的操作码表。 */
    public final void parseSupportedOps(byte[] data) {
        Set<Integer> set = supportedOps;
        // The set is cleared first, so a null or malformed payload leaves it empty or holding only
        // the codes read before the error.
        set.clear();
        if (data == null) return;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // 第 8 字节是厂商扩展说明的字符数，其后跳过该字符串和 FunctionalMode 即为操作码个数
            int pos = 11 + ((data[8] & 0xFF) * 2);
            // With a 5-character extension string pos is 11 + 10 = 21, the count is read at 21 and
            // the first code at 25.
            int opscount = buffer.getInt(pos);
            for (int i = 0; i < opscount; i++) {
                int off = pos + 4 + (2 * i);
                // Ends quietly when the array runs past the data instead of trusting the declared
                // count.
                if (off + 2 > data.length) return;
                set.add(Integer.valueOf(buffer.getShort( off) & 0xFFFF));
            }
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    // ---- PTP 容器包 ----

    /** 发一条 PTP 命令（最多带若干参数），一直读到回应包；途中收到的数据包一并带回。 */
    public final synchronized PtpResponse sendCommand(int code, int timeout, int... params) {
        UsbEndpoint endpoint = outEndpoint;
        if (endpoint == null) throw new IllegalStateException("USB 已断开");

        int txid = ++transactionId;
        // Cleared per command, so reading the response packet keeps a short data packet's note.
        lastError = null;
        // A command container is a 12-byte header (length, type 1, code, transaction id) plus one
        // u32 per parameter; one parameter gives 16 bytes.
        int length = 12 + (params.length * 4);
        ByteBuffer wrap = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        wrap.putInt(length);
        wrap.putShort((short) 1);
        wrap.putShort((short) code);
        wrap.putInt(txid);
        for (int param : params) {
            wrap.putInt(param);
        }
        byte[] array = wrap.array();
        int response = connection.bulkTransfer(endpoint, array, array.length, timeout);

        if (response < 0) throw new IllegalStateException("命令发不出去（相机已断开？）"); // 0 不算失败

        byte[] data = null;
        // Reads containers until a response (type 3); a data packet (type 2) is kept for the
        // result, a later one replaces it, and other types are skipped. readPacket throws when
        // nothing arrives, which ends the loop.
        while (true) {
            PtpContainer packet = readPacket(timeout);
            int type = packet.type;
            int code2 = packet.code;
            byte[] data2 = packet.payload;
            int[] params2 = packet.params;
            if (type == 2) {
                data = data2;
            } else if (type == 3) {
                return new PtpResponse(code2, params2, data);
            }
        }
    }

    /**
     * sendCommand 的容错版：
     *   - 成功 → failureCount = 0；相机答操作或参数不支持（0x2005 / 0x200A）时，把该操作码从 supportedOps 去掉。
     *   - 失败 → 清两个 Bulk 端点，failureCount++，若 ≥ 3 则复位并重开会话 0x1002(1)。
     * 返回 null 表示失败。
     */
    public final PtpResponse sendCommandWithRecovery(int code, int timeout, int[] params) throws InterruptedException {
        Object result;
        // Exceptions become a Failure value instead of propagating.
        try { result = sendCommand(code, timeout, params); } catch (Throwable e) { result = ResultKt.createFailure(e); }
        PtpResponse response = null;
        if (result instanceof Failure) {
            response = null;
        } else {
            response = (PtpResponse) result;
            // A response with any code counts as success for the failure counter.
            failureCount = 0;
            int responseCode = response.code;
            if (responseCode == 0x2005 || responseCode == 0x200A) {
                supportedOps.remove(code);
            }
        }

        // Failure path: clear both halts and count; on the third in a row reset the device, clear
        // halts again, wait 300 ms, restart transaction ids and reopen session 1, ignoring how
        // that reopen ends.
        if ((result instanceof Failure ? ((Failure) result).exception : null) != null) {
            UsbEndpoint inEndpoint = this.inEndpoint;
            if (inEndpoint != null) clearEndpointHalt(inEndpoint);
            UsbEndpoint outEndpoint = this.outEndpoint;
            if (outEndpoint != null) clearEndpointHalt(outEndpoint);
            failureCount += 1;
            if (failureCount >= 3) {
                failureCount = 0;
                resetDevice();
                UsbEndpoint inEndpoint2 = this.inEndpoint;
                if (inEndpoint2 != null) clearEndpointHalt(inEndpoint2);
                UsbEndpoint outEndpoint2 = this.outEndpoint;
                if (outEndpoint2 != null) clearEndpointHalt(outEndpoint2);
                Thread.sleep(300L);
                transactionId = 0;
                try { sendCommand(0x1002, 5000, new int[]{1}); } catch (Throwable e) { ResultKt.createFailure(e); }
            }
            // The caller only sees null; the exception itself is discarded.
            response = null;
        }
        return response;
    }

    /**
     * 读一个容器包，返回类型/代码/数据/参数。数据包没读满声明的长度时在 lastError 记下。
     */
    public final PtpContainer readPacket(int timeout) {
        UsbEndpoint endpoint = inEndpoint;
        if (endpoint == null) throw new IllegalStateException("USB 已断开");

        // A 16 KiB buffer is reused for every read, so larger data packets arrive over several
        // reads.
        byte[] buf = new byte[0x4000];
        int retries = 0;
        int read = 0;
        UsbDeviceConnection conn = connection;
        // Zero-length reads are retried up to four times; any nonzero result, negative included,
        // ends the loop at once.
        while (retries < 4) {
            read = conn.bulkTransfer(endpoint, buf, 0x4000, timeout);
            if (read != 0) break;
            retries++;
        }
        // Anything shorter than a container header, a timeout included, is an error.
        if (read < 12) throw new IllegalStateException("相机没有回应（读到 " + read + " 字节）");

        ByteBuffer wrap = ByteBuffer.wrap(buf, 0, read).order(ByteOrder.LITTLE_ENDIAN);
        int length = wrap.getInt(0);
        int type = wrap.getShort(4) & 0xFFFF;
        int code = wrap.getShort(6) & 0xFFFF;

        if (type == 2) {
            // The payload after the header is buffered; a declared length of 30012 with a first
            // read of 16384 keeps 16372 bytes, and one more read of 13628 completes it.
            int dataLength = length - 12;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(dataLength, 0));
            byteArrayOutputStream.write(buf, 12, read - 12);
            // 按声明的长度接着读；读出错或连续多次读到 0 字节就不再等
            int counter = 0;
            while (length > 12 && read < length) {
                int chunk = conn.bulkTransfer(endpoint, buf, 0x4000, timeout);
                if (chunk < 0) break;
                if (chunk == 0) {
                    // Up to three zero reads in a row are tolerated; the fourth ends the wait, and
                    // any non-empty read resets the counter.
                    if (++counter <= 3) continue;
                    break;
                }
                byteArrayOutputStream.write(buf, 0, chunk);
                read += chunk;
                counter = 0;
            }
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // A short payload is still returned; only lastError records the shortfall.
            if (length > 12 && read < length) {
                lastError = "声明 " + dataLength + " 字节，只读到 " + bytes.length;
            }
            return new PtpContainer(type, code, bytes, new int[0]);
        }

        // Other containers carry up to five u32 parameters after the header; a 20-byte response
        // gives two.
        int paramsCount = RangesKt.coerceIn((read - 12) / 4, 0, 5);
        int[] paramsArray = new int[paramsCount];
        for (int j = 0; j < paramsCount; j++) {
            paramsArray[j] = wrap.getInt((j * 4) + 12);
        }
        return new PtpContainer(type, code, null, paramsArray);
    }

    // ---- 取对象 ----

    /**
     * 用 0x90C7 查询相机积压的事件，返回第一个能取到信息的对象。拿不到返回 null。
     */
    public final ObjectInfo findFirstObject(MessageForwarder messageForwarder) throws InterruptedException {
        // Without the event query in supportedOps there is nothing to poll.
        if (!supportedOps.contains(0x90C7)) return null;
        PtpResponse response = sendCommandWithRecovery(0x90C7, 5000, new int[0]);
        if (response == null || response.data == null || response.code != 0x2001 || response.data.length < 2) return null;

        // u16 事件个数，之后每条 6 字节：u16 事件码 + u32 参数
        ByteBuffer daeta = ByteBuffer.wrap(response.data).order(ByteOrder.LITTLE_ENDIAN);
        int numberOfObjects = daeta.getShort(0) & 0xFFFF;
        for (int i = 0; i < numberOfObjects; i++) {
            int off = (i * 6) + 2;
            int objectHandle = (i * 6) + 4;
            // Each 6-byte entry is bounds-checked before reading; two entries need 14 bytes, and a
            // truncated list ends the search with null.
            if ((i * 6) + 8 > response.data.length) return null;

            // Entries whose code fetchObjectInfo does not handle, or whose handle is skipped, give
            // null and the next entry is tried.
            ObjectInfo m90c7obj = fetchObjectInfo(daeta.getShort(off) & 0xFFFF, daeta.getInt(objectHandle), messageForwarder);
            if (m90c7obj != null) return m90c7obj;
        }
        return null;
    }

    /**
     * 用 GetObject（0x1009）下载对象，最多三轮，只收完整的 JPEG；都不行返回空数组。
     */
    public final byte[] downloadImage(ObjectInfo obj, MessageForwarder messageForwarder) throws InterruptedException {
        int i = 1;
        while (i < 4) {
            // GetObject (0x1009) with a 60 second timeout per round.
            PtpResponse response = sendCommandWithRecovery(0x1009, 60000, new int[]{obj.handle});
            int length = -1;
            int type = response != null ? response.code : 0;
            byte[] imgData = response != null ? response.data : null;
            if (imgData != null) {
                length = imgData.length;
            }

            // A failed command, a non-OK code or empty data is logged with the code (0 without a
            // response) and the data size or none.
            if (response == null || response.code != 0x2001 || length <= 0) {
                String fmt2 = "第 " + i + " 轮取图：应答 0x%04X，数据 %s";
                Object[] objArr = new Object[2];
                objArr[0] = Integer.valueOf(type);
                objArr[1] = length < 0 ? "无" : length + " 字节";
                messageForwarder.log(String.format(fmt2, Arrays.copyOf(objArr, 2)));
            } else {
                // Accepted only with at least 4096 bytes that start with FF D8 and end with FF D9,
                // the JPEG start and end markers.
                if (imgData.length >= 4096 && (imgData[0] & 0xFF) == 255 && (imgData[1] & 0xFF) == 216) {
                    int len = imgData.length;
                    if ((imgData[len - 2] & 0xFF) == 255 && (imgData[len - 1] & 0xFF) == 217) {
                        return imgData; // 某次读到完整 JPEG 就收，没读完就再来一轮
                    }
                }
                String str3 = "";
                // lastError, set by readPacket when a data packet came up short, is appended in
                // parentheses to explain the incomplete image.
                String str4 = this.lastError;
                String concat;
                if (str4 != null && (concat = "（" + str4 + "）") != null) {
                    str3 = concat;
                }
                messageForwarder.log(new StringBuilder("第 " + i + " 轮拿到 " + length + " 字节但不是完整 JPEG").append(str3).toString());
            }
            // Waits up to 15 seconds for readiness after rounds 1 and 2 only; after round 3 the
            // loop just ends.
            if (i < 3) {
                waitForCameraReady(15000L, messageForwarder);
            }
            i++;
        }
        return new byte[0]; // 三轮都不完整
    }

    /** 0x90C8 轮询：200ms 一次，相机不再报忙或超时就停。 */
    public final void waitForCameraReady(long m90d8_timeout, MessageForwarder messageSink) throws InterruptedException {
        // Without the readiness query the camera is taken as ready.
        if (!supportedOps.contains(0x90C8)) return;
        long startTime = System.currentTimeMillis();
        Integer response;
        do {
            // Elapsed time is checked only before each poll, and each poll may take up to 5
            // seconds, so the total can exceed the limit; 10000 ms is logged as 10 seconds.
            if (System.currentTimeMillis() - startTime >= m90d8_timeout) {
                long timeoutSeconds = m90d8_timeout / 1000;
                messageSink.log("等了 " + timeoutSeconds + " 秒相机还说忙");
                return;
            }
            PtpResponse poll = sendCommandWithRecovery(0x90C8, 5000, new int[0]);
            response = poll != null ? Integer.valueOf(poll.code) : null;
            // Polling goes on only for 0x2019 or 0xA200; OK, a failed command (null) or any other
            // code returns.
            if ((response != null && response.intValue() == 0x2001) || 
                (response == null || response.intValue() != 0x2019) && 
                (response == null || response.intValue() != 0xA200)) {
                return;
            }
            // 200 ms pause between busy answers.
            Thread.sleep(200L);
        } while (true);
    }
}
