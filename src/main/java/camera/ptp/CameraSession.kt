/*
 * Connects a host engine to USB cameras over PTP. Method calls connect a still-image device, list
 * and import card photos, delete them and fetch thumbnails, while photo, log, attach and
 * connection events go back through postEvent on the main looper. connectDevice picks one vendor
 * session by vendor id or falls back to the platform MtpDevice, and it calls disconnect first so
 * only one path is live at a time. Each operation tries the EosDevice session before the MTP one.
 * lock serialises MtpDevice calls and the handle tables that keep a card object from being
 * imported twice. Background CameraPollTask threads run while running is true, and disconnect
 * clears it, joins them and drops every session.
 */
package camera.ptp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpEvent
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import app.bridge.DispatchHandler
import app.internal.TaggedDelegate
import app.messaging.ChannelResult
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns every connection, session and background thread for the one camera that is connected.
 */
class CameraSession(@JvmField val context: Context) : host.EnginePlugin, host.ActivityAware {
    /**
     * postEvent hands every event to this main-looper handler, so code on USB threads never emits
     * directly.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards MtpDevice calls and the three handle tables below. onObjectAdded holds it for a whole
     * import, so other MTP calls wait until that file is written.
     */
    @JvmField val lock = Any()
    /**
     * Handles that are never imported again: objects already on the card at connect, folders,
     * non-JPEG or nameless objects, imported ones, and ones that failed three times.
     */
    val ignoredHandles = HashSet<Int>()
    /**
     * Folder handles seen so far, so the walks descend into them without asking for their info
     * again.
     */
    val folderHandles = HashSet<Int>()
    /**
     * Per-handle count of failed info reads or imports. An entry is removed on success or once the
     * handle is given up.
     */
    val failCounts = HashMap<Int, Int>()

    /**
     * While this is null, onUsbAttached stores attach data in pendingDeviceInfo instead of posting
     * it.
     */
    var eventSink: host.EventSink? = null
    /**
     * connectDevice sets at most one of these four sessions, after a successful handshake.
     * disconnect clears all four.
     */
    @JvmField var eosSession: EosDevice? = null
    @JvmField var panaSession: PtpCamera2? = null
    @JvmField var sonySession: PtpCamera? = null
    @JvmField var nikonSession: NikonDevice? = null
    // 佳能扫卡时留着 handle→对象信息，导入时用。
    val cardFiles = ConcurrentHashMap<Int, CameraFile>()
    /**
     * Only openMtpDevice sets this. onObjectAdded compares against it to drop calls made for a
     * device that has since been replaced.
     */
    @JvmField var mtpDevice: MtpDevice? = null
    var usbDevice: UsbDevice? = null
    /**
     * Only the vendor paths set this; the MTP path leaves it null. disconnect therefore closes it
     * only after a vendor session.
     */
    var connection: UsbDeviceConnection? = null
    /**
     * disconnect cancels it first and then clears it.
     */
    @JvmField var cancelSignal: CancellationSignal? = null
    var binding: host.ActivityBinding? = null
    var channel: host.MethodChannel? = null
    /**
     * Volatile because background threads read it. It turns true only after a session is stored,
     * and disconnect sets it false before anything else.
     */
    @JvmField @Volatile var running = false
    /**
     * Only the MTP path starts this thread.
     */
    var eventThread: Thread? = null
    /**
     * Every connect path starts this thread, and disconnect interrupts and joins it first.
     */
    var pollThread: Thread? = null

    // 暂存，等事件通道接上再发
    var pendingDeviceInfo: Map<String, Any>? = null

    // The USB permission receiver of the last connect that had to ask; DispatchHandler keeps it.
    @JvmField var pendingTask: BroadcastReceiver? = null
    /**
     * Registered in onAttachedToEngine and unregistered in onDetachedFromEngine.
     */
    private var detachReceiver: BroadcastReceiver? = null
    /**
     * Passes each new activity intent to onUsbAttached.
     */
    private val newIntentListener = host.ActivityBinding.NewIntentListener { onUsbAttached(it); false }

    // The host takes the plug-in on: method channel, event channel, and the unplug watch.
    override fun onAttachedToEngine(engine: host.Engine) {
        // Method calls are routed through a DispatchHandler built around this plug-in.
        channel = host.MethodChannel(engine, METHOD_CHANNEL).apply { setMethodCallHandler(DispatchHandler(17, this@CameraSession)) }
        // The event stream handler is a TaggedDelegate that wraps this plug-in.
        host.EventChannel(engine, EVENT_CHANNEL).setStreamHandler(TaggedDelegate(0, this))
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // The connected camera pulled out gets the unplug teardown (CameraPollTask's default kind).
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // Only a detach of the device stored in usbDevice counts. Other USB devices going
                // away are ignored, and so is any detach while usbDevice is null.
                if (device != null && device.deviceName == usbDevice?.deviceName) {
                    // Runs on its own named thread, off the main thread that delivers the
                    // broadcast.
                    Thread(CameraPollTask(this@CameraSession, -1)).apply { name = "ptp-unplug"; start() }
                }
            }
        }
        detachReceiver = receiver
        context.registerReceiver(receiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
    }

    override fun onDetachedFromEngine(engine: host.Engine) {
        // Teardown mirrors onAttachedToEngine: stop method dispatch, drop the stream handler,
        // unregister the receivers, then close the camera.
        channel?.setMethodCallHandler(null)
        channel = null
        host.EventChannel(engine, EVENT_CHANNEL).setStreamHandler(null)
        // Each unregister is wrapped, because unregisterReceiver throws for a receiver that is not
        // registered and one failure must not skip the other.
        for (receiver in listOfNotNull(detachReceiver, pendingTask)) runCatching { context.unregisterReceiver(receiver) }
        detachReceiver = null
        pendingTask = null
        // Runs last, after the host can no longer call in.
        disconnect()
    }

    // The launch intent and each new intent may say a camera was plugged in.
    override fun onAttachedToActivity(binding: host.ActivityBinding) {
        this.binding = binding
        // Covers the case where the activity was started by a camera being plugged in.
        onUsbAttached(binding.activity.intent)
        binding.addOnNewIntentListener(newIntentListener)
    }

    override fun onDetachedFromActivity() {
        binding?.removeOnNewIntentListener(newIntentListener)
        binding = null
    }

    /**
     * Adds one failure for id and returns true on the third, when the handle moves to
     * ignoredHandles and its counter is dropped. Example: the first and second calls store 1 and 2
     * and return false, and the third reaches 3, ignores the handle and returns true. Callers in
     * onObjectAdded hold lock.
     */
    fun recordFailure(id: Int): Boolean {
        val c = (failCounts[id] ?: 0) + 1
        failCounts[id] = c
        if (c >= 3) {
            ignoredHandles.add(id); failCounts.remove(id); return true
        }
        return false
    }

    /**
     * Turns both kinds of slash into underscores, so the result stays a single file name inside
     * the ptp cache folder. Example: "DCIM/100/A.JPG" becomes "DCIM_100_A.JPG".
     */
    private fun localFileName(name: String): String =
        name.replace('/', '_').replace('\\', '_')

    /**
     * Keeps any device that has at least one still-image class interface, whatever its vendor.
     */
    fun findPtpDevices(): ArrayList<UsbDevice> {
        return getUsbManager().deviceList.values.filterTo(ArrayList()) { d ->
            (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }
        }
    }

    // ========== 相机缩略图 ==========
    fun getThumbnail(handle: Int): ByteArray? {
        // EosDevice thumbnails are read outside lock, while MTP thumbnails are read under it. An
        // exception, or having no session, gives null.
        val eos = eosSession
        if (eos != null) return runCatching { eos.getThumbnail(handle) }.getOrNull()
        val dev = mtpDevice ?: return null
        synchronized(lock) { return runCatching { dev.getThumbnail(handle) }.getOrNull() }
    }

    /**
     * Walks handles depth-first and appends non-folder handles to out. Known folders are descended
     * without an info call; any other handle's info decides whether it is a folder. Each device
     * call takes lock on its own, so other callers can slip in between calls. Depth runs from 0 to
     * 6, so the seventh nested level is the last one searched.
     */
    fun collectObjects(device: MtpDevice, storageId: Int, handles: IntArray, out: ArrayList<Int>, depth: Int) {
        if (depth > 6) return
        for (h in handles) {
            if (h in folderHandles) {
                val sub = synchronized(lock) { runCatching { device.getObjectHandles(storageId, 0, h) }.getOrNull() }
                if (sub != null) collectObjects(device, storageId, sub, out, depth + 1)
                continue
            }
            val isFolder = synchronized(lock) {
                // A failed info read counts as not a folder, so that handle is added to out as a
                // file.
                val info = runCatching { device.getObjectInfo(h) }.getOrNull(); info != null && info.format == MtpConstants.FORMAT_ASSOCIATION
            }
            if (isFolder) {
                val sub = synchronized(lock) { runCatching { device.getObjectHandles(storageId, 0, h) }.getOrNull() }
                if (sub != null) collectObjects(device, storageId, sub, out, depth + 1)
            } else {
                out.add(h)
            }
        }
    }

    // ========== 删除 ==========
    fun deleteObjects(handles: List<Int>): List<Int> {
        // The EosDevice path deletes outside lock, and a throw counts as not deleted. The returned
        // list keeps input order and holds only handles the camera reported deleted.
        eosSession?.let { eos ->
            val done = handles.filter { runCatching { eos.deleteObject(it) }.getOrElse { false } }
            logMessage("删除相机卡里的原片 ${done.size} / ${handles.size} 张")
            return done
        }
        val dev = mtpDevice
        if (dev == null) {
            return emptyList()
        }
        val done = mutableListOf<Int>()
        for (h in handles) {
            // Each delete runs under lock on its own. A false return or an exception leaves the
            // handle out of the result.
            val ok = synchronized(lock) { runCatching { dev.deleteObject(h) }.getOrDefault(false) }
            if (ok) done.add(h)
        }
        logMessage("删除相机卡里的原片 ${done.size} / ${handles.size} 张")
        return done
    }

    /**
     * The serial is read only when permission is held. Without permission, or on an exception, the
     * map carries an empty string, and granted mirrors the permission check.
     */
    fun describeDevice(d: UsbDevice): Map<String, Any> {
        val connected = getUsbManager().hasPermission(d)
        val serial = if (connected) runCatching { d.serialNumber }.getOrNull() ?: "" else ""
        return mapOf(
            "name" to d.deviceName,
            "product" to (d.productName ?: "相机"),
            "vendorId" to d.vendorId,
            "productId" to d.productId,
            "granted" to connected,
            "serial" to serial,
        )
    }

    fun postEvent(data: Map<String, Any>) {
        // Always posts and never emits inline, so any thread may call this. Events keep the order
        // of the main looper queue.
        mainHandler.post(MainThreadTask(3, this, data))
    }

    // ====== 佳能监听：新对象到了→取图落盘→推给上层 ======
    fun onEosObjectAdded(eos: EosDevice, obj: ImportRequest) {
        // Handles each new object reported on the EosDevice path. Only named JPEG-format objects
        // are fetched and written to the cache; everything else is just released.
        var name = obj.name
        if (EosDevice.JPEG_FORMATS.contains(obj.format) && !name.isBlank()) {
            val fetched = runCatching { eos.readObjectData(obj) }
            val error = fetched.exceptionOrNull()
            if (error == null) {
                val bytes = fetched.getOrThrow()
                // The object is released once its bytes are in hand.
                eos.releaseObject(obj)
                if (bytes.isEmpty()) {
                    logMessage("$name 取图为空，跳过")
                    return
                }
                if (name.length == 0) {
                    name = "EOS_${obj.handle}.JPG"
                }
                // The cache path is ptp/<millis>_<flattened name>. The millisecond prefix keeps
                // two shots with the same camera name apart.
                val out = File(context.cacheDir, "ptp/" + System.currentTimeMillis() + "_" + localFileName(name))
                out.parentFile?.mkdirs()
                // A write error is swallowed, and the length check below decides success.
                runCatching { out.writeBytes(bytes) }
                if (out.length() > 0L) {
                    logMessage("收到 $name（${bytes.size / 1024} KB）")
                    postEvent(mapOf("type" to "photo", "path" to out.absolutePath, "name" to name))
                } else {
                    logMessage("$name 落盘失败")
                }
                return
            }
            logMessage("$name 取图失败：${error.message}")
            return
        }
        // Non-JPEG and nameless objects are released without being downloaded.
        eos.releaseObject(obj)
    }

    /** 导入相机内存卡里的文件到本地。返回 handle→本机路径。 */
    fun importFiles(handles: List<Int>): Map<Int, String> {
        // EosDevice path: downloads from cardFiles entries only, so a handle that was never listed
        // is skipped without a log line.
        eosSession?.let { eos ->
            val done = HashMap<Int, String>()
            for (h in handles) {
                val file = cardFiles[h] ?: continue
                val downloaded = runCatching { eos.downloadObject(file) }
                val bytes = downloaded.getOrNull()
                if (bytes == null) {
                    logMessage("从卡导入 ${file.name} 失败：${downloaded.exceptionOrNull()?.message}")
                    continue
                }
                // 不完整或不是 JPG 就跳过，不落盘
                if (bytes.size < 4 || (file.size > 0 && bytes.size != file.size) ||
                    bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte() ||
                    bytes[bytes.size - 2] != 0xFF.toByte() || bytes[bytes.size - 1] != 0xD9.toByte()) {
                    // The check needs at least 4 bytes, the JPEG start marker FF D8 and end marker
                    // FF D9. When the card reported a size, the byte count must match it exactly.
                    // Example: a file.size of 5000 with 4096 bytes received fails, while a
                    // file.size of 0 skips the size test.
                    logMessage("从卡导入 ${file.name} 不完整（${bytes.size} / ${file.size} 字节），跳过")
                    continue
                }
                val outDir = File(context.cacheDir, "ptp").apply { mkdirs() }
                val out = File(outDir, "${System.currentTimeMillis()}_${localFileName(file.name)}")
                val written = runCatching { out.writeBytes(bytes) }
                // Only files that were written and are non-empty go into done. Failures add
                // nothing.
                if (written.isSuccess && out.length() > 0) {
                    done[h] = out.absolutePath
                    continue
                }
                logMessage("${file.name} 落盘失败")
            }
            logMessage("从卡导入 ${done.size} / ${handles.size} 张")
            return done
        }
        // MTP path: needs an open MtpDevice, otherwise returns an empty map.
        val dev = mtpDevice ?: return emptyMap()
        val done = HashMap<Int, String>()
        for (h in handles) {
            // Handles whose info cannot be read are skipped without a log line.
            val info = synchronized(lock) { runCatching { dev.getObjectInfo(h) }.getOrNull() } ?: continue
            val name = info.name ?: "ptp_$h.jpg"
            val outDir = File(context.cacheDir, "ptp").apply { mkdirs() }
            val out = File(outDir, "${System.currentTimeMillis()}_${localFileName(name)}")
            // importFile runs under lock, and use closes the descriptor afterwards. An exception
            // counts as false.
            val ok = synchronized(lock) {
                runCatching {
                    ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE).use {
                        dev.importFile(h, it)
                    }
                }.getOrDefault(false)
            }
            if (ok && out.length() > 0) {
                // Marks the handle so neither onObjectAdded nor the counting walks import it
                // again.
                synchronized(lock) { ignoredHandles.add(h) }
                done[h] = out.absolutePath
            } else {
                // Partial or empty output is deleted.
                out.delete()
                logMessage("从卡导入 $name 失败")
            }
        }
        logMessage("从卡导入 ${done.size} / ${handles.size} 张")
        return done
    }

    /**
     * Imports one new MTP object while holding lock throughout, so the handle tables and the
     * MtpDevice are used by one thread at a time. It returns early if the session has stopped or
     * mtpDevice has been replaced by another device.
     */
    fun onObjectAdded(device: MtpDevice, handle: Int) {
        synchronized(lock) {
            if (!running || mtpDevice !== device) return
            if (handle in ignoredHandles) return
            // An unreadable info counts toward the three-failure limit, and the handle stays
            // eligible until then.
            val info = runCatching { device.getObjectInfo(handle) }.getOrNull()
            if (info == null) {
                if (recordFailure(handle)) {
                    logMessage("对象 $handle 读不到信息，放弃")
                }
                return
            }
            // Folders, non-JPEG formats and nameless objects are ignored for good at first sight.
            // Folders also go into folderHandles for the walks.
            if (info.format == MtpConstants.FORMAT_ASSOCIATION) {
                folderHandles.add(handle); ignoredHandles.add(handle); return
            }
            if (info.format !in SUPPORTED_FORMATS) {
                ignoredHandles.add(handle); return
            }
            if (info.name.isBlank()) {
                ignoredHandles.add(handle); return
            }
            val name = info.name ?: "ptp_$handle.jpg"
            val outDir = File(context.cacheDir, "ptp").apply { mkdirs() }
            val out = File(outDir, "${System.currentTimeMillis()}_${localFileName(name)}")
            // importFile writes straight into the descriptor opened on the cache file, and use
            // closes it even on failure.
            val ok = runCatching {
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE).use {
                    device.importFile(handle, it)
                }
            }.getOrDefault(false)
            // Success ignores the handle, resets its failure count and posts a photo event that
            // carries the handle and onCard true.
            if (ok && out.length() > 0) {
                ignoredHandles.add(handle)
                failCounts.remove(handle)
                postEvent(mapOf("type" to "photo", "path" to out.absolutePath, "name" to name, "handle" to handle, "onCard" to true))
            } else {
                // Failure deletes the partial file and counts a failure. Until the third, the
                // handle is not ignored, so a later call for it tries again.
                out.delete()
                if (recordFailure(handle)) {
                    logMessage("$name 导入失败 3 次，放弃")
                } else {
                    logMessage("$name 导入失败（文件可能还在写），稍后重试")
                }
            }
        }
    }

    // ========== 列出相机卡里的照片 ==========
    fun listCardPhotos(): ArrayList<Map<String, Any>> {
        // EosDevice path: finds storages, walks them, and falls back to a flat standard listing.
        // Everything passed to trace is also collected into the error message thrown when nothing
        // is found.
        val eos = eosSession
        if (eos != null) {
            val log: (String) -> Unit = { logMessage(it) }
            val diagnostics = ArrayList<String>()
            // 诊断信息既记下来，也照常输出
            val trace: (String) -> Unit = { msg -> diagnostics.add(msg); log(msg) }
            // Logs which of these four operation codes the camera advertises, for example "1004✓".
            val ops = intArrayOf(0x9101, 0x9109, 0x1004, 0x1007)
            trace("指令 " + ops.joinToString(" ") {
                String.format("%04X%s", it, if (eos.operationCodes.contains(it)) "✓" else "✗")
            })
            // LinkedHashSet keeps the order in which ids arrive and drops duplicates.
            val storages = LinkedHashSet<Int>()
            // Asks 0x9101 first and stops at the first code that yields storages. 0x1004 is the
            // standard PTP GetStorageIDs.
            for (op in intArrayOf(0x9101, 0x1004)) {
                storages.addAll(eos.fetchIntList(op, trace))
                if (storages.isNotEmpty()) break
            }
            // When both codes gave nothing, retries 0x9101 once after 1.5 s.
            if (storages.isEmpty()) {
                Thread.sleep(1500L)
                storages.addAll(eos.fetchIntList(0x9101, trace))
            }
            // Captured before the guessed ids are added below, which would otherwise hide that no
            // storage answered.
            val noStorage = storages.isEmpty()
            // Cleared before the walk. The check after the walk treats a value that is still false
            // like a missing storage.
            eos.ready = false
            if (storages.isEmpty()) {
                trace("问不到存储，按常见卡槽号试")
                storages.add(0x10001)
                storages.add(0x20001)
            } else {
                log("佳能存储 " + storages.joinToString(transform = { String.format("%08X", it) }))
            }
            val objects = ArrayList<CameraFile>()
            for (storageId in storages) {
                // Objects from every storage collect in one list.
                eos.collectObjectInfos(storageId, -1, objects, 0, trace)
            }
            // Entered when something was found, no storage answered, or ready is still false.
            // Inside, an empty list triggers the flat fallback, and a list still empty after it
            // throws. The method returns an empty list only when storages answered, ready became
            // true and the walk found nothing.
            if (objects.isNotEmpty() || noStorage || !eos.ready) {
                if (objects.isEmpty()) {
                    // 逐个存储枚举不到时，退回标准 GetObjectHandles / GetObjectInfo
                    var found: List<CameraFile> = emptyList()
                    // PTP GetObjectHandles with storage -1 (all storages), no format filter and
                    // parent 0, allowing 30 s.
                    val response = runCatching { eos.sendCommand(0x1007, intArrayOf(-1, 0, 0), 30000) }
                    val error = response.exceptionOrNull()
                    if (error == null) {
                        val resp = response.getOrThrow()
                        val code = resp.code
                        var handles: List<Int> = emptyList()
                        // 0x2001 is the PTP OK response. Any other code leaves handles empty, but
                        // the code is still traced.
                        if (code == 0x2001) {
                            handles = EosDevice.parseIntArray(resp.data)
                        }
                        trace(String.format("1007→%04X %d个", code, handles.size))
                        val files = ArrayList<CameraFile>()
                        var failed = 0
                        for (h in handles) {
                            // Sends GetObjectInfo for each handle with an 8 s limit. A throw or a
                            // non-OK code counts as a failure.
                            val infoResponse = runCatching { eos.sendCommand(0x1008, intArrayOf(h), 8000) }.getOrNull()
                            val data = if (infoResponse != null && infoResponse.code == 0x2001) infoResponse.data else null
                            val file = if (data != null) {
                                runCatching {
                                    // Reads the PTP ObjectInfo dataset little-endian. The format
                                    // is an unsigned 16-bit value at offset 4 and the size sits at
                                    // offset 8. The filename string starts at offset 52, and the
                                    // capture date string follows at the offset returned with it.
                                    val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                                    val fileNameField = EosDevice.readStringField(52, data)
                                    val fileName = fileNameField.first
                                    val captureDate = EosDevice.readStringField(fileNameField.second, data).first
                                    CameraFile(h, buffer.getShort(4).toInt() and 0xffff, buffer.getInt(8),
                                        EosDevice.parseDateTime(captureDate), fileName)
                                }.getOrNull()
                            } else {
                                null
                            }
                            // Any parse error leaves file null, which is counted in failed.
                            if (file == null) {
                                failed++
                                continue
                            }
                            // Folders are counted neither as failures nor as files.
                            if (file.format == MtpConstants.FORMAT_ASSOCIATION) continue
                            files.add(file)
                        }
                        if (handles.isNotEmpty()) {
                            trace("1008 文件${files.size} 失败$failed")
                        }
                        found = files
                    } else {
                        val message = error.message
                        trace(String.format("1007 出错 %s", message?.take(30)))
                    }
                    objects.addAll(found)
                }
                if (objects.isEmpty()) {
                    throw IllegalStateException("相机没有开放存储卡\n诊断：" + diagnostics.joinToString(" · "))
                }
            }
            // cardFiles is replaced wholesale, so importFiles accepts only handles from the most
            // recent listing.
            cardFiles.clear()
            val photos = ArrayList<Map<String, Any>>()
            for (file in objects) {
                // Only named JPEG-format entries are returned. Other objects count toward the
                // logged total but are not listed.
                if (EosDevice.JPEG_FORMATS.contains(file.format) && !file.name.isBlank()) {
                    cardFiles[file.handle] = file
                    // The size is widened as unsigned 32-bit, so an Int of -1 becomes 4294967295.
                    // taken is multiplied by 1000.
                    photos.add(mapOf(
                        "handle" to file.handle,
                        "name" to file.name,
                        "size" to (file.size.toLong() and 0xffffffffL),
                        "taken" to file.taken * 1000,
                    ))
                }
            }
            val sample = objects.firstOrNull { EosDevice.JPEG_FORMATS.contains(it.format) }
            val suffix = if (sample != null) "，例 ${sample.name} 时间 ${sample.taken}" else ""
            logMessage("相机卡：${photos.size} 张 JPG（共 ${objects.size} 个文件）$suffix")
            return photos
        }
        // PtpCamera2 and PtpCamera sessions cannot list the card; they throw
        // CardUnavailableException carrying instructions for the user.
        val limitation = if (panaSession != null) {
            "松下相机在 PC(Tether) 联机模式下不把存储卡交给手机，这是相机的限制。\n\n要导卡里已有的照片：\n1. 相机菜单里把 USB 模式改成 PC(Storage)\n2. 手机顶部会出现蓝色「读卡模式」提示条，点它选相册、挑照片上传\n3. 导完把 USB 模式改回 PC(Tether)，接着边拍边传"
        } else if (sonySession != null) {
            "索尼相机在「PC 遥控」模式下不把存储卡交给手机，这是相机的限制。\n\n要导卡里已有的照片：\n1. 相机菜单里把 USB 连接改成「大容量存储」\n2. 手机顶部会出现蓝色「读卡模式」提示条，点它选相册、挑照片上传\n3. 导完改回「PC 遥控」，接着边拍边传"
        } else {
            null
        }
        if (limitation != null) {
            throw CardUnavailableException(limitation)
        }
        // Otherwise the platform MtpDevice must be open. With only a NikonDevice session, or
        // nothing connected, this throws IllegalStateException with a matching message.
        val dev = mtpDevice ?: throw IllegalStateException(
            if (nikonSession != null) "尼康的翻卡这一版还不支持，之后补上" else "相机没连着"
        )
        // A failed storage query is treated as having no storages.
        val storageIds = synchronized(lock) { runCatching { dev.storageIds }.getOrNull() } ?: IntArray(0)
        val handles = ArrayList<Int>()
        for (sid in storageIds) {
            // Parent 0 asks for every object in the storage as one flat list. When that fails or
            // comes back empty, the walk starts from the root (-1) and descends folders through
            // collectObjects.
            val top = synchronized(lock) { runCatching { dev.getObjectHandles(sid, 0, 0) }.getOrNull() }
            if (top != null && top.isNotEmpty()) {
                for (h in top) handles.add(h)
            } else {
                val root = synchronized(lock) { runCatching { dev.getObjectHandles(sid, 0, -1) }.getOrNull() }
                if (root != null) collectObjects(dev, sid, root, handles, 0)
            }
        }
        // Throws only when both are empty. Storages with no visible objects give an empty list.
        if (handles.isEmpty() && storageIds.isEmpty()) {
            throw IllegalStateException("相机这会儿没开放存储卡（联机模式只推新拍的）")
        }
        val photos = ArrayList<Map<String, Any>>()
        for (h in handles) {
            val info = synchronized(lock) { runCatching { dev.getObjectInfo(h) }.getOrNull() }
            // Same filter as onObjectAdded: unreadable, folder, non-JPEG and nameless objects are
            // skipped.
            if (info == null || info.format == MtpConstants.FORMAT_ASSOCIATION || info.format !in SUPPORTED_FORMATS || info.name.isBlank()) {
                continue
            }
            val name = info.name ?: "ptp_$h.jpg"
            // size is compressedSizeLong and taken is dateCreated, both as the platform reports
            // them.
            photos.add(mapOf(
                "handle" to h,
                "name" to name,
                "size" to info.compressedSizeLong,
                "taken" to info.dateCreated,
            ))
        }
        logMessage("相机卡：${photos.size} 张 JPG（共 ${handles.size} 个对象）")
        return photos
    }

    /**
     * Every message goes both to logcat under PtpPlugin and to the host as a log event.
     */
    fun logMessage(msg: String) {
        Log.i("PtpPlugin", msg)
        postEvent(mapOf("type" to "log", "msg" to msg))
    }

    // ========== CONNECT ==========
    @Throws(InterruptedException::class)
    fun connectDevice(d: UsbDevice, result: ChannelResult) {
        // Any previous session is fully torn down first, so at most one camera is live.
        disconnect()
        val connection = getUsbManager().openDevice(d)
        // A null connection ends here with open_fail.
        if (connection == null) {
            result.error("open_fail", "打不开 USB 设备", null); return
        }
        // Vendor ids 1193, 1242, 1356 and 1200 select the EosDevice, PtpCamera2, PtpCamera and
        // NikonDevice sessions. Every other id goes to openMtpDevice.
        if (d.vendorId == 1193) {
            // Waits 500 ms before the handshake, as every vendor branch does.
            Thread.sleep(500)
            val eos = EosDevice(d, connection)
            try {
                // Handshake messages that start with VERIFY: become verify events carrying the
                // text after that 7-character prefix, so VERIFY:x gives stage x. All other
                // messages are logged.
                eos.connect { msg ->
                    if (msg.startsWith("VERIFY:")) postEvent(mapOf("type" to "verify", "stage" to msg.substring(7), "down" to true))
                    else logMessage(msg)
                }
            } catch (e: Throwable) {
                logMessage("佳能连接失败：${e.message}")
                // On handshake failure the connection is closed and the error returned, before any
                // session field is set.
                runCatching { connection.close() }
                result.error("eos_fail", e.message ?: "佳能相机拒绝连接", null)
                return
            }
            // The session, connection and device are stored before running turns true and the
            // event thread starts.
            eosSession = eos
            this.connection = connection; this.usbDevice = d
            running = true
            pollThread = Thread(CameraPollTask(this, 0)).apply { name = "eos-events"; start() }
            // The result is answered before the connected event is posted.
            result.success(describeWithProduct(d, "佳能相机"))
            postEvent(mapOf("type" to "connected", "product" to (d.productName ?: "佳能相机")))
            return
        }
        if (d.vendorId == 1242) {
            Thread.sleep(500)
            val pana = PtpCamera2(d, connection)
            try {
                pana.connect { msg ->
                    if (msg.startsWith("VERIFY:")) postEvent(mapOf("type" to "verify", "stage" to msg.substring(7), "down" to true))
                    else logMessage(msg)
                }
            } catch (e: Throwable) {
                logMessage("松下连接失败：${e.message}")
                runCatching { connection.close() }
                result.error("pana_fail", e.message ?: "相机拒绝连接", null)
                return
            }
            panaSession = pana
            this.connection = connection; this.usbDevice = d
            running = true
            pollThread = Thread(CameraPollTask(this, 1)).apply { name = "pana-events"; start() }
            result.success(describeWithProduct(d, "松下相机"))
            postEvent(mapOf("type" to "connected", "product" to (d.productName ?: "松下相机")))
            return
        }
        if (d.vendorId == 1356) {
            Thread.sleep(500)
            val sony = PtpCamera(d, connection)
            try {
                sony.openSession { msg ->
                    if (msg.startsWith("VERIFY:")) postEvent(mapOf("type" to "verify", "stage" to msg.substring(7), "down" to true))
                    else logMessage(msg)
                }
            } catch (e: Throwable) {
                logMessage("索尼连接失败：${e.message}")
                // Fallback: the failed connection is closed and a fresh one is opened for
                // openMtpDevice in card mode.
                runCatching { connection.close() }
                // 索尼遥控连不上时，相机可能在读卡模式（MTP）：重开连接走 MTP，能通就能导卡里的旧片
                logMessage("试一下读卡模式（MTP）")
                val mtpConn = getUsbManager().openDevice(d)
                if (mtpConn == null) {
                    // If no second connection opens, the original handshake error is reported.
                    result.error("sony_fail", e.message ?: "相机拒绝连接", null)
                } else {
                    openMtpDevice(d, mtpConn, result, true, e.message ?: "相机拒绝连接")
                }
                return
            }
            sonySession = sony
            this.connection = connection; this.usbDevice = d
            running = true
            pollThread = Thread(CameraPollTask(this, 3)).apply { name = "sony-events"; start() }
            result.success(describeWithProduct(d, "索尼相机"))
            postEvent(mapOf("type" to "connected", "product" to (d.productName ?: "索尼相机")))
            return
        }
        if (d.vendorId == 1200) {
            Thread.sleep(500)
            val nikon = NikonDevice(d, connection)
            try {
                // Every NikonDevice message is logged; this path has no VERIFY handling.
                nikon.openSession { msg -> logMessage(msg) }
            } catch (e: Throwable) {
                logMessage("尼康连接失败：${e.message}")
                runCatching { connection.close() }
                result.error("nikon_fail", e.message ?: "相机拒绝连接", null)
                return
            }
            nikonSession = nikon
            this.connection = connection; this.usbDevice = d
            running = true
            pollThread = Thread(CameraPollTask(this, 2)).apply { name = "nikon-events"; start() }
            result.success(describeWithProduct(d, "尼康相机"))
            postEvent(mapOf("type" to "connected", "product" to (d.productName ?: "尼康相机")))
            return
        }
        // Unknown vendors go straight to the platform MTP path.
        openMtpDevice(d, connection, result, false, null)
    }

    // 走安卓自带的 MtpDevice；cardMode 为索尼读卡模式的回退
    fun openMtpDevice(d: UsbDevice, connection: UsbDeviceConnection, result: ChannelResult, cardMode: Boolean, errorMessage: String?) {
        // Opens the platform MtpDevice on the given connection. In card mode the camera must also
        // report at least one storage; otherwise the device is closed and sony_fail is returned
        // with the earlier handshake message.
        val mtp = MtpDevice(d)
        if (!mtp.open(connection)) {
            runCatching { connection.close() }
            result.error("mtp_fail", errorMessage ?: "相机拒绝 PTP 连接 —— 检查相机 USB 模式是否设为「PC 连接/PTP」", null)
            return
        }
        if (cardMode) {
            val ids = runCatching { mtp.storageIds }.getOrNull()
            if (ids == null || ids.isEmpty()) {
                runCatching { mtp.close() }
                result.error("sony_fail", errorMessage ?: "相机拒绝连接", null)
                return
            }
        }
        // The handle tables are reset on every connection, since handle numbers belong to one
        // session.
        mtpDevice = mtp
        this.usbDevice = d
        ignoredHandles.clear()
        folderHandles.clear()
        failCounts.clear()
        val sids = runCatching { mtp.storageIds }.getOrNull() ?: intArrayOf()
        // Every object already on the card is counted and marked ignored under lock (isExisting
        // true), so only objects that appear later are imported.
        val cardObjs = synchronized(lock) { sids.sumOf { countStorageObjects(mtp, it, true) } }
        if (cardObjs > 0) {
            logMessage("已连接 ${d.productName ?: "相机"}：${sids.size} 个存储，存量 $cardObjs 个对象已跳过")
        } else {
            logMessage("已连接 ${d.productName ?: "相机"}：${sids.size} 个存储，卡内容不可见（联机模式只推新拍的），等快门事件")
        }
        // running is set only after the existing objects are marked, and then two CameraPollTask
        // threads start.
        running = true
        eventThread = Thread(CameraPollTask(this, 4)).apply { name = "ptp-events"; start() }
        pollThread = Thread(CameraPollTask(this, 5)).apply { name = "ptp-poll"; start() }
        result.success(describeWithProduct(d, "相机"))
        postEvent(mapOf("type" to "connected", "product" to (d.productName ?: "相机")))
        if (cardMode) {
            logMessage("索尼读卡模式（USB 方式 = MTP）：可以翻卡导入；要边拍边传，把相机 USB 方式改回「遥控拍摄 / PC 遥控」")
            postEvent(mapOf("type" to "cardMode"))
        }
    }

    /**
     * Same map as describeDevice, but product falls back to the given name when productName is
     * null.
     */
    fun describeWithProduct(d: UsbDevice, fallback: String): Map<String, Any> {
        val info = describeDevice(d)
        return info + mapOf("product" to (d.productName ?: fallback))
    }

    fun onUsbAttached(intent: Intent?) {
        // Only ACTION_USB_DEVICE_ATTACHED intents whose device has a still-image interface go
        // further.
        if (intent?.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
        if (device !in findPtpDevices()) return
        // launch true is always added. type attached is added only when the event is posted now;
        // the stored copy has no type.
        val data = describeDevice(device) + mapOf("launch" to true)
        if (eventSink != null) {
            postEvent(data + mapOf("type" to "attached"))
        } else {
            // 事件通道这时候还没接好：先存起来，等有人订阅再发
            pendingDeviceInfo = data
        }
    }

    /**
     * Order matters here. running goes false first so loops can see it, then waits are cancelled
     * and the poll thread interrupted. Vendor sessions end their PTP session and free the
     * interface, the threads are joined, and only then are the fields cleared under lock.
     */
    fun disconnect() {
        running = false
        // 1. 取消等待，打断轮询线程
        runCatching { cancelSignal?.cancel() }
        runCatching { pollThread?.interrupt() }

        // 2. 确保关闭相机连接：发 CloseSession → 释放接口
        val usedVendorPath = eosSession != null || panaSession != null || sonySession != null || nikonSession != null
        if (usedVendorPath) {
            // Vendor sessions send CloseSession (0x1003) and release the interface before the
            // connection closes, which also unblocks pending USB reads.
            eosSession?.let { it.runCatching {
                runCatching { sendCommand(0x1003, IntArray(0), 1500) }
                ptpInterface?.let { runCatching { connection.releaseInterface(it) } }
                ptpInterface = null; inEndpoint = null; outEndpoint = null
            } }
            panaSession?.let { it.runCatching {
                runCatching { sendCommand(0x1003, 1500) }
                ptpInterface?.let { runCatching { connection.releaseInterface(it) } }
                ptpInterface = null; inEndpoint = null; outEndpoint = null; eventEndpoint = null
            } }
            sonySession?.let { it.runCatching {
                runCatching { transact(0x1003, 1500) }
                ptpInterface?.let { runCatching { connection.releaseInterface(it) } }
                ptpInterface = null; readEndpoint = null; writeEndpoint = null; eventEndpoint = null
            } }
            nikonSession?.let { it.runCatching {
                runCatching { sendCommand(0x1003, 2000) }
                ptpInterface?.let { runCatching { connection.releaseInterface(it) } }
                ptpInterface = null; inEndpoint = null; outEndpoint = null; eventEndpoint = null
            } }
            // Closes the plug-in's connection field, which only vendor paths set.
            runCatching { connection?.close() }
        }

        // 3. join 事件循环
        runCatching { pollThread?.join(if (usedVendorPath) 1500L else 6000L) }
        runCatching { eventThread?.join(2000L) }

        // 4. 通路关了，清所有东西
        synchronized(lock) {
            // mtpDevice is closed under lock, so it cannot close in the middle of an import that
            // holds the lock.
            runCatching { mtpDevice?.close() }
            mtpDevice = null
            eosSession = null; panaSession = null; sonySession = null; nikonSession = null
            connection = null
        }
        usbDevice = null; eventThread = null; pollThread = null
        cancelSignal = null
    }

    fun getUsbManager(): UsbManager {
        return context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /** 递归数对象（最多 6 层）：isExisting 时只记为已处理，否则逐个导入。 */
    fun countObjects(device: MtpDevice, storageId: Int, handles: IntArray, isExisting: Boolean, depth: Int = 0): Int {
        // Counts the file handles below handles and skips ones already ignored. Folders go into
        // both tables and are descended. With isExisting true, files are only marked ignored;
        // otherwise each one goes to onObjectAdded. These device calls take no lock themselves,
        // and openMtpDevice calls this with lock held. Any depth above 6 returns 0.
        if (depth > 6) return 0
        var count = 0
        for (h in handles) {
            if (h in folderHandles) {
                val sub = runCatching { device.getObjectHandles(storageId, 0, h) }.getOrNull()
                if (sub != null) count += countObjects(device, storageId, sub, isExisting, depth + 1)
                continue
            }
            if (h in ignoredHandles) continue

            val info = runCatching { device.getObjectInfo(h) }.getOrNull()
            // An info read that fails is treated as a file and counted.
            if (info != null && info.format == MtpConstants.FORMAT_ASSOCIATION) {
                // 文件夹：记但递下去
                folderHandles.add(h)
                ignoredHandles.add(h)
                val sub = runCatching { device.getObjectHandles(storageId, 0, h) }.getOrNull()
                if (sub != null) count += countObjects(device, storageId, sub, isExisting, depth + 1)
                continue
            }
            // 照片文件
            count++
            if (isExisting) ignoredHandles.add(h) else onObjectAdded(device, h)
        }
        return count
    }

    /** 先取存储下的全部对象；取不到时从根目录（-1）往下递归。 */
    fun countStorageObjects(device: MtpDevice, storageId: Int, isExisting: Boolean): Int {
        // Tries the flat list first (parent 0); a null or empty list falls back to a root walk
        // through countObjects. The flat path checks no formats, so any folder in it is counted as
        // an object too.
        val handles = runCatching { device.getObjectHandles(storageId, 0, 0) }.getOrNull() ?: run {
            val root = runCatching { device.getObjectHandles(storageId, 0, -1) }.getOrNull() ?: return 0
            return countObjects(device, storageId, root, isExisting, 0)
        }
        if (handles.isEmpty()) {
            val root = runCatching { device.getObjectHandles(storageId, 0, -1) }.getOrNull() ?: return 0
            return countObjects(device, storageId, root, isExisting, 0)
        }
        var count = 0
        for (h in handles) {
            if (h in ignoredHandles) continue
            count++
            if (isExisting) ignoredHandles.add(h) else onObjectAdded(device, h)
        }
        return count
    }

    companion object {
        const val METHOD_CHANNEL = "camera.ptp/methods"
        const val EVENT_CHANNEL = "camera.ptp/events"

        @JvmField
        val SUPPORTED_FORMATS: Set<Int> = setOf(MtpConstants.FORMAT_EXIF_JPEG, MtpConstants.FORMAT_JFIF)

        @JvmField
        val OBJECT_ADDED_EVENTS: Set<Int> = setOf(MtpEvent.EVENT_OBJECT_ADDED, 49416, 49417, 49409, 49410, 49665)

        @JvmField
        val CAPTURE_NAME_PATTERN = Regex("(?i)^C\\d{4}T\\d{2}\\.JPE?G$")

        // vendorId → (品牌, 相机里该选的 USB 模式)
        @JvmField
        val vendors: Map<Int, Pair<String, String>> = mapOf(
            1356 to ("索尼" to "PC遥控"),
            1193 to ("佳能" to "PC 连接"),
            1200 to ("尼康" to "MTP/PTP"),
            1242 to ("松下" to "PC(Tether)"),
            1227 to ("富士" to "USB 联机拍摄"),
            1972 to ("奥林巴斯" to "MTP / PTP"),
            13218 to ("OM System" to "MTP / PTP"),
            9723 to ("理光 / 宾得" to "PTP"),
            6808 to ("徕卡" to "PTP"),
        )

        // 已知厂商的相机只开了大容量存储接口（没有 PTP 接口）时才返回描述
        @JvmStatic
        fun describeCameraDevice(d: UsbDevice): Map<String, String>? {
            // Example: a listed vendor whose device offers only a mass-storage interface yields
            // name, product, brand and mode, with product falling back to the brand plus 相机.
            // Adding a still-image interface, or an unlisted vendor, yields null.
            val info = vendors[d.vendorId] ?: return null
            val (brand, mode) = info
            val hasMassStorage = (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE }
            val hasStill = (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }
            if (!hasMassStorage || hasStill) return null
            return mapOf("name" to d.deviceName, "product" to (d.productName ?: "${brand}相机"), "brand" to brand, "mode" to mode)
        }
    }
}
