/*
 * Routes many unrelated callback interfaces through one class: the constructor's kind picks which
 * behaviour a call performs, and target is cast to whatever object that behaviour needs. Player
 * and session listener events, future and value transforms, camera preview surfaces, task success
 * and failure, caption frame dispatch and stream-update registration are each handed straight to
 * the matching target. The largest path is onCall, which answers channel method calls either for a
 * USB camera session (kind 17) or for a sensors plugin (any other kind). Slow camera work runs on
 * new named threads that hold the ChannelResult and reply later, while quick queries reply before
 * returning.
 */
package app.bridge

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.os.Build
import android.view.Surface
import app.analytics.AnalyticsTime
import app.analytics.SessionStats
import app.arch.ValueFunction
import app.async.AsyncTransform
import app.callback.VoidCallback
import app.calls.ChannelCall
import app.camera.CameraListener
import app.camera.CameraListenerTarget
import app.camera.PreviewSurfaceProvider
import app.camera.PreviewSurfaceRequest
import app.capture.MutableConfig
import app.capture.StreamUpdateSource
import app.channel.CallHandler
import app.compat.ReceiverRegistrar
import app.concurrent.FutureCompleter
import app.concurrent.FutureResolver
import app.extract.SeiConsumer
import app.extractor.TrackOutputs
import app.functions.UnaryOperation
import app.futures.FutureResult
import app.internal.CallbackDispatcher
import app.internal.FutureFunction
import app.loading.LoadEventDetails
import app.messaging.ChannelResult
import app.permission.UsbPermissionReceiver
import app.player.DecoderCounters
import app.player.PlayerEvent
import app.player.PlayerListener
import app.player.PlayerSnapshot
import app.player.PlayerWrapper
import app.plugin.SuccessForwarder
import app.plugin.TaskSession
import app.preview.ResultSink
import app.preview.SurfaceProducerCallback
import app.preview.SurfaceReleaser
import app.runners.CompositeRunnable
import app.sensors.SensorsPlugin
import app.sensors.StreamSensorListener
import app.source.MediaLoadInfo
import app.streams.AudioSourceHost
import app.support.MainExecutors
import app.tasks.FailureListener
import app.tasks.SuccessListener
import app.text.SeiReader
import app.timing.TimestampMapper
import app.util.ByteCursor
import app.util.HandleTask
import app.util.ListenerEvent
import app.video.StreamObserver
import app.video.VideoOutputState
import camera.ptp.HandlerCallTask
import camera.ptp.ListLoadTask
import camera.ptp.PostEventRunnable
import camera.ptp.CameraSession
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// One thread runs the release callbacks of every preview surface request.
private val surfaceReleaseExecutor = Executors.newSingleThreadExecutor()

// kind selects which of the merged callbacks this instance performs on target
class DispatchHandler(
    val kind: Int,
    val target: Any?,
) : ListenerEvent, AsyncTransform, ValueFunction, SeiConsumer, PreviewSurfaceProvider, FutureResolver, CallHandler,
    CameraListenerTarget, SuccessListener, FailureListener {

    // Keeps only kind and target; the extra argument is dropped.
    constructor(kind: Int, extra: Any?, target: Any?) : this(kind, target)

    // Always builds kind 7, which accept handles in its else branch; time and elapsed are not
    // kept.
    constructor(time: AnalyticsTime?, target: Any?, elapsed: Long) : this(7, target)

    // Always builds kind 6, so accept copies the load's dataType from this MediaLoadInfo into the
    // session stats; the time, details, error and cancelled arguments are not kept.
    constructor(
        time: AnalyticsTime?,
        details: LoadEventDetails?,
        target: MediaLoadInfo?,
        error: IOException?,
        cancelled: Boolean,
    ) : this(6, target)

    // The kind chosen at construction decides how event and target are cast; a mismatched pairing
    // throws ClassCastException at the cast.
    override fun accept(event: Any?) {
        when (kind) {
            0 -> {
                (event as PlayerListener).onMetadata((target as PlayerWrapper).player.metadata)
            }
            1 -> {
                (event as PlayerListener).onEvent(target as PlayerEvent?)
            }
            2 -> {
                (event as PlayerListener).onItems(target as List<*>?)
            }
            4 -> {
                (event as SessionStats).latestSnapshot = target as PlayerSnapshot?
            }
            // Adds the decoder counters to running totals, e.g. droppedCount 3 and skippedCount 2
            // raise totalDropped and totalSkipped by 3 and 2.
            5 -> {
                val stats = event as SessionStats
                // After this cast, target is smart-cast to DecoderCounters for the next line.
                stats.totalDropped += (target as DecoderCounters).droppedCount
                stats.totalSkipped += target.skippedCount
            }
            // Used by the five-argument constructor, which is the only one that fixes kind 6.
            6 -> {
                (event as SessionStats).lastDataType = (target as MediaLoadInfo).dataType
            }
            else -> {
                event as SessionStats
            }
        }
    }

    // Passes the input to the wrapped FutureFunction and casts its result to FutureResult.
    override fun apply(input: Any?): FutureResult {
        return (target as FutureFunction).call(input) as FutureResult
    }

    // Backs a camera preview request with a Flutter SurfaceProducer held in target.
    override fun onSurfaceRequested(request: PreviewSurfaceRequest) {
        val producer = target as SurfaceProducer
        // The callback is installed before the surface is fetched, so producer lifecycle events
        // for this surface reach the request.
        producer.setCallback(SurfaceProducerCallback(request, 1))
        val size = request.resolution
        // The size is set before the surface is read, so the surface handed over matches the
        // requested resolution.
        producer.setSize(size.width, size.height)
        val surface: Surface = producer.surface
        // The release callback runs on the shared single-thread executor, not on the caller's
        // thread.
        request.provideSurface(surface, surfaceReleaseExecutor, SurfaceReleaser(5, surface))
    }

    // Kind 26 forwards the value to a SuccessForwarder; every other kind delivers it to a
    // ResultSink.
    override fun onSuccess(value: Any?) {
        when (kind) {
            26 -> {
                (target as SuccessForwarder).forward(value)
            }
            else -> {
                (target as ResultSink).deliver(value)
            }
        }
    }

    // Kind 17 serves the USB camera channel and any other kind serves the sensor sampling channel;
    // each path answers result exactly once, now or later from a worker thread.
    override fun onCall(result: ChannelResult, call: ChannelCall) {
        when (kind) {
            17 -> {
                val ptpPlugin = target as CameraSession
                val handles = emptyList<Any?>()
                val method = call.method
                // A null method or an unknown name falls through to notImplemented below.
                if (method != null) {
                    when (method) {
                        "deleteOnCard" -> {
                            // A missing "handles" argument becomes an empty list, not an error.
                            val handleList = call.argument("handles") as List<Any?>? ?: handles
                            // Mode 1 of ListLoadTask is used for deletion and mode 0 for import;
                            // the task replies on result when it finishes.
                            val listLoadTask = ListLoadTask(ptpPlugin, handleList, result, 1)
                            val newThread = Thread(listLoadTask)
                            newThread.name = "ptp-card-delete"
                            newThread.start()
                            return
                        }
                        "importFromCard" -> {
                            val handleList = call.argument("handles") as List<Any?>? ?: handles
                            val listLoadTask2 = ListLoadTask(ptpPlugin, handleList, result, 0)
                            val newThread2 = Thread(listLoadTask2)
                            newThread2.name = "ptp-card-import"
                            newThread2.start()
                            return
                        }
                        "cardThumb" -> {
                            // A missing handle defaults to 0 before the thumbnail task starts.
                            val handle = call.argument("handle") as Int?
                            val thumbThread = Thread(
                                HandleTask(
                                    handle ?: 0,
                                    2,
                                    ptpPlugin,
                                    result
                                )
                            )
                            thumbThread.name = "ptp-card-thumb"
                            thumbThread.start()
                            return
                        }
                        "takeLaunchAttach" -> {
                            // Hands over the stored device info once and clears it, so a second
                            // call in a row returns null.
                            val takeLaunch = ptpPlugin.pendingDeviceInfo
                            ptpPlugin.pendingDeviceInfo = null
                            result.success(takeLaunch)
                            return
                        }
                        "usbSummary" -> {
                            // Builds a readable diagnosis: no USB devices at all, recognised
                            // cameras, a known camera in the wrong USB mode, a mass-storage
                            // device, or some other device.
                            val allDevices = ptpPlugin.getUsbManager().deviceList.values.toList()
                            val summary = if (allDevices.isEmpty()) {
                                "USB 上没有任何设备（OTG 开关没开？线只能充电？）"
                            } else {
                                // Only when no PTP camera is found does the code look further at
                                // why the attached devices are not usable.
                                val cameras = ptpPlugin.findPtpDevices()
                                if (cameras.isEmpty()) {
                                    val deviceList = allDevices.joinToString("；", transform = { CallbackDispatcher(16)(it) as CharSequence })
                                    // Takes the first device that describeCameraDevice recognises;
                                    // its brand and mode fill the message telling the user which
                                    // mode to pick.
                                    val brand = allDevices.firstNotNullOfOrNull { usbDevice ->
                                        CameraSession.describeCameraDevice(usbDevice)
                                    }
                                    if (brand != null) {
                                        val objBrand = brand["brand"]
                                        val objMode = brand["mode"]
                                        "$objBrand" + "相机现在是「大容量存储」模式：请在相机菜单里把 USB 连接改成「$objMode」"
                                    } else {
                                        // USB interface class 8 is mass storage
                                        val hasMassStorage = allDevices.any { usbDevice ->
                                            (0 until usbDevice.interfaceCount).any { index ->
                                                usbDevice.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                                            }
                                        }
                                        // The prefix depends on whether any interface of any
                                        // device has the mass-storage class; the formatted list of
                                        // all devices follows it.
                                        val prefix = if (hasMassStorage) {
                                            "设备在「大容量存储」模式，相机要改成 PC/PTP："
                                        } else {
                                            "USB 上有设备但不是相机接口："
                                        }
                                        prefix + deviceList
                                    }
                                } else {
                                    "已识别相机：" + cameras.joinToString("、", transform = { CallbackDispatcher(15)(it) as CharSequence })
                                }
                            }
                            result.success(summary)
                            return
                        }
                        "probe" -> {
                            // Only the first PTP camera is used.
                            val ptpDevice = ptpPlugin.findPtpDevices().firstOrNull()
                            // wrongMode is looked up only when no PTP camera exists, so camera and
                            // wrongMode are never both non-null, though both can be null.
                            val diagDevice = if (ptpDevice == null) {
                                ptpPlugin.getUsbManager().deviceList.values.firstNotNullOfOrNull { usbDevice ->
                                    CameraSession.describeCameraDevice(usbDevice)
                                }
                            } else {
                                null
                            }
                            val describeDevice = if (ptpDevice != null) ptpPlugin.describeDevice(ptpDevice) else null
                            result.success(mapOf("camera" to describeDevice, "wrongMode" to diagDevice))
                            return
                        }
                        "disconnect" -> {
                            // Teardown runs off the calling thread, and the task answers result
                            // when done.
                            val teardownThread = Thread(HandlerCallTask(ptpPlugin, result, 1))
                            teardownThread.name = "ptp-teardown"
                            teardownThread.start()
                            return
                        }
                        "triggerCapture" -> {
                            // Capture is triggered on its own thread through mode 0 of
                            // HandlerCallTask.
                            val triggerCaptureTask = HandlerCallTask(ptpPlugin, result, 0)
                            val triggerCaptureThread = Thread(triggerCaptureTask)
                            triggerCaptureThread.name = "sony-trigger"
                            triggerCaptureThread.start()
                            return
                        }
                        "listCameras" -> {
                            val cameras = ptpPlugin.findPtpDevices()

                            // Each PTP camera becomes a map of its device name, product name and
                            // whether USB permission is already granted.
                            val cameraList = ArrayList<Map<String, Any?>>(cameras.size)
                            for (element in cameras) {
                                val itDevice = element as UsbDevice
                                val keyValue = "name" to itDevice.deviceName

                                // Devices without a product name get a fixed fallback label.
                                var string = itDevice.productName
                                if (string == null) {
                                    string = "相机"
                                }

                                val keyValue2 = "product" to string
                                val keyValue3 = "granted" to ptpPlugin.getUsbManager().hasPermission(itDevice)

                                // 直接构建Map
                                val cameraMap = mapOf(
                                    keyValue, keyValue2, keyValue3)
                                cameraList.add(cameraMap)
                            }

                            result.success(cameraList)
                            return
                        }
                        "connect" -> {
                            // With no "name" argument, the first PTP camera found is chosen.
                            val cameraName = call.argument("name") as String?

                            if (ptpPlugin.running && (ptpPlugin.eosSession != null ||
                                        ptpPlugin.panaSession != null ||
                                        ptpPlugin.sonySession != null ||
                                        ptpPlugin.nikonSession != null)
                            ) {
                                // If the session is running and any of the four vendor sessions is
                                // open, the current device is described again instead of
                                // reconnecting.
                                val usbDevice = ptpPlugin.usbDevice
                                val description = if (usbDevice != null) {
                                    ptpPlugin.describeWithProduct(usbDevice, "相机")
                                } else {
                                    mapOf("product" to "相机")
                                }
                                result.success(description)
                                return
                            }

                            val firstMatch = ptpPlugin.findPtpDevices().find { usbDevice ->
                                cameraName == null || usbDevice.deviceName == cameraName
                            }
                            // No matching camera: a detailed diagnosis goes to the log, while the
                            // caller gets the error code "no_camera" with a shorter message that
                            // depends on whether any USB device was seen.
                            if (firstMatch == null) {
                                val allDevices = ptpPlugin.getUsbManager().deviceList.values.toList()
                                val devicesSummary = if (allDevices.isEmpty()) {
                                    "USB 上没有任何设备 —— 多半是手机的 OTG 开关没开（闲置十分钟会自动关），或者这根线只能充电"
                                } else {
                                    val summaryJoined = allDevices.joinToString("；", transform = { CallbackDispatcher(14)(it) as CharSequence })
                                    // USB interface class 8 is mass storage
                                    val hasMass = allDevices.any { usbDevice ->
                                        (0 until usbDevice.interfaceCount).any { index ->
                                            usbDevice.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                                        }
                                    }
                                    val hint = if (hasMass) {
                                        "USB 上的设备是「大容量存储」模式（接口类 8），相机要改成 PC/PTP 模式："
                                    } else {
                                        "USB 上有设备但没有相机接口（相机要的是接口类 6）："
                                    }
                                    hint + summaryJoined
                                }
                                ptpPlugin.logMessage(devicesSummary)
                                result.error(
                                    "no_camera",
                                    if (allDevices.isEmpty()) {
                                        "没检测到任何 USB 设备 —— 检查手机 OTG 开关（闲置会自动关）和数据线"
                                    } else {
                                        "USB 上的设备不是相机模式 —— 看日志，多半是相机 USB 模式不对"
                                    },
                                    null
                                )
                                return
                            }

                            // With permission already held, the device is opened on a worker
                            // thread; otherwise permission is requested and the reply waits for
                            // the broadcast.
                            val hasPermission = ptpPlugin.getUsbManager().hasPermission(firstMatch)
                            if (hasPermission) {
                                val ptpDeviceConnectOpenTask = CompositeRunnable(ptpPlugin, result, firstMatch, 14)
                                val ptpOpenThread = Thread(ptpDeviceConnectOpenTask)
                                ptpOpenThread.name = "ptp-open"
                                ptpOpenThread.start()
                                return
                            }

                            // The broadcast intent names this app's package, and FLAG_MUTABLE lets
                            // the system add the device and grant result to it.
                            val permissionIntent = PendingIntent.getBroadcast(
                                ptpPlugin.context,
                                0,
                                Intent("com.shanpai.photographer_app.USB_PERMISSION")
                                    .setPackage(ptpPlugin.context.packageName),
                                PendingIntent.FLAG_MUTABLE
                            )
                            // Any earlier permission receiver is unregistered first, so only one
                            // stays registered; failures while unregistering are ignored.
                            val currentPendingTask = ptpPlugin.pendingTask
                            if (currentPendingTask != null) {
                                try {
                                    ptpPlugin.context.unregisterReceiver(currentPendingTask)
                                } catch (e: Throwable) {
                                    Result.failure<Unit>(e)
                                }
                            }
                            // The new receiver keeps the device and result so it can answer the
                            // caller after the user responds.
                            ptpPlugin.pendingTask = UsbPermissionReceiver(ptpPlugin, firstMatch, result)
                            val usbPermissionFilter = IntentFilter("com.shanpai.photographer_app.USB_PERMISSION")
                            // From Android 13 receivers must declare whether they are exported, so
                            // registration there goes through ReceiverRegistrar.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ReceiverRegistrar.register(ptpPlugin.context, ptpPlugin.pendingTask, usbPermissionFilter)
                            } else {
                                ptpPlugin.context.registerReceiver(ptpPlugin.pendingTask, usbPermissionFilter)
                            }
                            // Shows the system permission dialog; the broadcast above reports the
                            // outcome.
                            ptpPlugin.getUsbManager().requestPermission(firstMatch, permissionIntent)
                            return
                        }
                        "listCard" -> {
                            val listCardTask = HandlerCallTask(ptpPlugin, result, 2)
                            val listThread = Thread(listCardTask)
                            listThread.name = "ptp-card-list"
                            listThread.start()
                            return
                        }
                        else -> {
                        }
                    }
                }

                result.notImplemented()
                return
            }
            else -> {
                // Maps each set…SamplingPeriod method to its sensor stream handler; any other name
                // gets null.
                val sensorsPlugin = target as SensorsPlugin
                val method = call.method

                val handler = when (method) {
                    "setAccelerationSamplingPeriod" -> sensorsPlugin.accelerometerStreamHandler
                    "setMagnetometerSamplingPeriod" -> sensorsPlugin.magnetometerStreamHandler
                    "setUserAccelerometerSamplingPeriod" -> sensorsPlugin.userAccelStreamHandler
                    "setGyroscopeSamplingPeriod" -> sensorsPlugin.gyroscopeStreamHandler
                    "setBarometerSamplingPeriod" -> sensorsPlugin.barometerStreamHandler
                    else -> null
                }

                if (handler != null) {
                    // The argument must be an Int; it is passed to registerListener, whose third
                    // parameter is a period in microseconds.
                    handler.samplingPeriod = call.arguments as Int
                    val sensorManager = handler.sensorManager as SensorManager
                    val listener = handler.sensorListener
                    // A new period takes effect now only when a listener is registered; otherwise
                    // only the stored value changes.
                    if (listener != null) {
                        sensorManager.unregisterListener(listener)
                        sensorManager.registerListener(
                            handler.sensorListener as StreamSensorListener,
                            handler.sensor as Sensor,
                            handler.samplingPeriod
                        )
                    }
                }

                // Known methods reply with null success, and unknown ones reply notImplemented.
                if (handler != null) {
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
        }
    }

    // Stores the camera listener on the VideoOutputState held in target.
    override fun setListener(listener: CameraListener) {
        (target as VideoOutputState).listener = listener
    }

    // Kind 12 sends the caption payload through SeiReader.consume; any other kind uses
    // consumeGrouped, with the same track outputs either way.
    override fun dispatchFrame(timeUs: Long, buffer: ByteCursor) {
        when (kind) {
            12 -> {
                SeiReader.consume(timeUs, buffer, (target as TrackOutputs).outputs)
            }
            else -> {
                SeiReader.consumeGrouped(timeUs, buffer, (target as TrackOutputs).outputs)
            }
        }
    }

    // Falls back to toString when the exception has no localized message.
    override fun onFailure(e: Exception) {
        when (kind) {
            27 -> {
                val errorSink = (target as TaskSession).errorSink
                errorSink.report(e.localizedMessage ?: e.toString())
            }
            else -> {
                (target as UnaryOperation).invoke(e.localizedMessage ?: e.toString())
            }
        }
    }

    // Kind 16 registers a stream-update observer for a completer and returns a debug tag; any
    // other kind posts an audio source release and returns a fixed label.
    override fun describe(completer: FutureCompleter): Any? {
        when (kind) {
            16 -> {
                val updater = target as StreamUpdateSource
                // The completer's hash code is written into the capture config under the
                // stream-update key and reused in the returned tag.
                val hash = completer.hashCode()
                (updater.source.config as MutableConfig).options.put(
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    hash
                )

                // The shared done flag is handed to both the observer and the cancel task so they
                // can coordinate once the future is cancelled.
                val done = AtomicBoolean(false)
                val observer = StreamObserver(done, completer, updater)
                val cancelTask = CompositeRunnable(done, updater, observer, 13)
                val executor = MainExecutors.mainThread()
                val future = completer.cancellationFuture
                // When the completer exposes a cancellation future, cancellation runs the cancel
                // task on the main thread.
                if (future != null) {
                    future.addListener(executor, cancelTask)
                }
                updater.source.observe(observer)
                // For example, a hash code of 255 yields
                // "androidx.camera.video.VideoCapture.streamUpdate[0xff]".
                return String.format(
                    "%s[0x%x]",
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    completer.hashCode()
                )
            }
            else -> {
                // The release event is posted to the audio source's own executor rather than run
                // on the caller's thread.
                val audioSource = target as AudioSourceHost
                audioSource.executor.execute(PostEventRunnable(6, audioSource, completer))
                return "AudioSource-release"
            }
        }
    }

    // Kind 11 calls a VoidCallback with the input; any other kind maps a Long timestamp, so input
    // must be a Long.
    override fun applyValue(input: Any?): Any? {
        when (kind) {
            11 -> {
                return (target as VoidCallback).call(input) as Void?
            }
            else -> {
                return (target as TimestampMapper).map(input as Long)
            }
        }
    }
}
