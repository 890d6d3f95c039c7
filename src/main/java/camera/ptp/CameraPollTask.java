/*
 * Runs the background work of a CameraSession: one loop per device session that watches for new
 * objects, downloads JPEGs into the cache's ptp folder and posts a photo event, plus an MTP event
 * listener, a storage-count poller and teardown jobs. Every loop keeps going only while
 * cameraSession.running is true, and it reads its device reference once at the start, doing
 * nothing when that reference is null. In the four camera loops an InterruptedException ends the
 * loop quietly. Any other failure, if the session is still running, logs the error and starts a
 * separate thread that runs this task with a teardown kind (6 to 9). Teardown kinds call
 * disconnect and then post a disconnected event.
 */
package camera.ptp;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.os.Build;
import android.os.CancellationSignal;

import kotlin.Result.Failure;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class CameraPollTask implements Runnable {
    // Selects which polling loop or teardown this task runs
    public final int kind;
    /**
     * Source of the device references, of the running flag that stops every loop, and of the log
     * and event sinks that the loops report through.
     */
    public final CameraSession session;

    public CameraPollTask(CameraSession cameraSession, int i) {
        this.kind = i;
        this.session = cameraSession;
    }

    /**
     * Returns the text after the last '/' or '\', whichever comes later; with neither, cut is -1
     * and the whole name is kept. For example "DCIM/100/IMG_1.JPG" gives "IMG_1.JPG", while
     * "folder/" gives an empty string, which callers replace with a handle-based name.
     */
    private static String lastPathSegment(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }

    /**
     * Watches sonySession one event at a time and downloads JPEGs. On an empty download it runs a
     * reset sequence on the same session before polling again.
     */
    private final void pollSony() {
        CameraSession cameraSession = this.session;
        PtpCamera ptpCamera = cameraSession.sonySession;
        if (ptpCamera != null) {
            long currentTimeMillis = System.currentTimeMillis();
            // Counts consecutive polls that returned nothing; reset to 0 whenever an object
            // arrives.
            int i = 0;
            while (cameraSession.running) {
                LogSink reopenLog;
                try {
                    long currentTimeMillis2 = System.currentTimeMillis();
                    // Keep-alive: once more than 5000 ms have passed since the last one, sends
                    // command 37385 with a 3000 ms timeout. A failure is discarded and the timer
                    // is reset anyway, so a failing command alone never ends the loop.
                    if (currentTimeMillis2 - currentTimeMillis > 5000L) {
                        try {
                            ptpCamera.transact(37385, 3000, new int[0]);
                        } catch (Throwable th) {
                            ResultKt.createFailure(th);
                        }
                        currentTimeMillis = currentTimeMillis2;
                    }
                    ObjectInfo pollEvent = ptpCamera.pollEvent(new LogSink(cameraSession, 8));
                    if (pollEvent == null) {
                        i++;
                        // Reports every 30th empty poll with i*2 seconds, so the 30th reports 60
                        // seconds and the 60th reports 120.
                        if (i % 30 == 0) {
                            cameraSession.logMessage("索尼通道正常，等快门（已等 " + (i * 2) + " 秒）");
                        }
                        continue;
                    }
                    i = 0;
                    // Objects failing isJpeg or with a blank name are only logged, never
                    // downloaded, and i stays 0 because an object did arrive.
                    if (!PtpCamera.isJpeg(pollEvent) || StringsKt.isBlank(pollEvent.name)) {
                        cameraSession.logMessage("跳过 " + pollEvent.name + "（不是 JPEG）");
                        continue;
                    }
                    Object downloadImage;
                    // downloadImage errors are captured as a Result failure rather than thrown, so
                    // one bad object is logged and the loop moves on instead of reaching the outer
                    // catch that tears the session down.
                    try {
                        downloadImage = ptpCamera.downloadImage(pollEvent, new LogSink(cameraSession, 9));
                    } catch (Throwable th) {
                        downloadImage = ResultKt.createFailure(th);
                    }
                    Throwable exceptionOrNull = (downloadImage instanceof Failure ? ((Failure) downloadImage).exception : null);
                    if (exceptionOrNull != null) {
                        cameraSession.logMessage(pollEvent.name + " 取图失败：" + exceptionOrNull.getMessage());
                        continue;
                    }
                    byte[] bArr = (byte[]) downloadImage;
                    // A non-empty array is saved; an empty one falls through to the reset sequence
                    // after this if block.
                    if (bArr.length != 0) {
                        String string = lastPathSegment(pollEvent.name);
                        if (string.length() == 0) {
                            string = "SONY_" + pollEvent.handle + ".JPG";
                        }
                        // The millisecond prefix keeps two photos with the same camera name from
                        // overwriting each other, giving for example ptp/<millis>_IMG_1.JPG under
                        // the cache directory.
                        File file = new File(cameraSession.context.getCacheDir(), "ptp/" + System.currentTimeMillis() + "_" + string);
                        File parentFile = file.getParentFile();
                        if (parentFile != null) {
                            // The mkdirs result is ignored; if the folder cannot be made, the
                            // write fails and the length check below catches it.
                            parentFile.mkdirs();
                        }
                        try {
                            // A write error is swallowed here; success is judged only by the file
                            // length afterwards.
                            FilesKt.writeBytes(file, bArr);
                        } catch (Throwable th) {
                            ResultKt.createFailure(th);
                        }
                        // File.length returns 0 for a missing file, so both a failed write and an
                        // empty file end up in the failure log. The KB figure uses integer
                        // division: 2,500,000 bytes shows as 2441 KB.
                        if (file.length() > 0L) {
                            cameraSession.logMessage("收到 " + string + "（" + (bArr.length / 1024) + " KB）");
                            // The photo event carries type, absolute path and the shortened name
                            // for whatever postEvent delivers to.
                            cameraSession.postEvent(MapsKt.mapOf(new Pair[]{new Pair("type", "photo"), new Pair("path", file.getAbsolutePath()), new Pair("name", string)}));
                        } else {
                            cameraSession.logMessage(string + " 落盘失败");
                        }
                        continue;
                    }
                    // An empty download makes the session get reopened below
                    try {
                        // reopenLog is kept for the reset sequence after this try; if it cannot be
                        // made, this round skips the reset.
                        reopenLog = new LogSink(cameraSession, 10);
                        reopenLog.log("这张取不到，放手让相机缓过来");
                    } catch (Throwable th) {
                        ResultKt.createFailure(th);
                        continue;
                    }
                } catch (InterruptedException unused) {
                    return;
                } catch (Throwable th) {
                    // When running is already false, the failure only ends the loop, with no log
                    // and no teardown.
                    if (cameraSession.running) {
                        cameraSession.logMessage("索尼通道断了：" + th.getMessage());
                        // Teardown kind 8 runs disconnect on a new thread rather than on this
                        // polling thread, which returns right after starting it.
                        Thread thread = new Thread(new CameraPollTask(cameraSession, 8));
                        thread.setName("sony-teardown");
                        thread.start();
                    }
                    return;
                }
                // Reset sequence after an empty download: command 4099, a 500 ms pause, command
                // 4098 with parameter 1, then logSdioStep 1 to 3. The two commands' failures are
                // swallowed one by one, and any other failure stops the sequence, so the loop
                // resumes polling in every case.
                try {
                    try {
                        ptpCamera.transact(4099, 3000, new int[0]);
                    } catch (Throwable th) {
                        ResultKt.createFailure(th);
                    }
                    Thread.sleep(500L);
                    try {
                        ptpCamera.transact(4098, 5000, new int[]{1});
                    } catch (Throwable th) {
                        ResultKt.createFailure(th);
                    }
                    ptpCamera.logSdioStep(1, reopenLog);
                    ptpCamera.logSdioStep(2, reopenLog);
                    ptpCamera.logSdioStep(3, reopenLog);
                    reopenLog.log("会话已重开，可以继续拍");
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
        }
    }

    /**
     * Every 2500 ms sums countStorageObjects over all storage IDs of mtpDevice, and logs the sum
     * for rounds where it is positive.
     */
    private final void pollStorage() {
        CameraSession cameraSession = this.session;
        MtpDevice mtpDevice = cameraSession.mtpDevice;
        if (mtpDevice != null) {
            // Counts completed rounds, including ones that find nothing, so logged round numbers
            // can skip.
            int round = 0;
            while (cameraSession.running) {
                try {
                    Thread.sleep(2500L);
                } catch (InterruptedException unused) {
                    return;
                }
                // running is checked again after the sleep and once more under the lock, so a stop
                // during the 2.5 s wait ends the loop before the device is touched.
                if (!cameraSession.running) {
                    return;
                }
                int found;
                // Holding cameraSession.lock keeps these MTP calls from running at the same time
                // as any other block synchronized on that lock.
                synchronized (cameraSession.lock) {
                    if (!cameraSession.running) {
                        return;
                    }
                    Object storageIds;
                    try {
                        storageIds = mtpDevice.getStorageIds();
                    } catch (Throwable th) {
                        storageIds = ResultKt.createFailure(th);
                    }
                    // A failure reading storage IDs is turned into null, so it takes the same
                    // logged, zero-count path as a null array.
                    if (storageIds instanceof Failure) {
                        storageIds = null;
                    }
                    int[] iArr = (int[]) storageIds;
                    if (iArr == null) {
                        cameraSession.logMessage("轮询：读不到存储列表（相机休眠或 USB 模式不对？）");
                        found = 0;
                    } else {
                        found = 0;
                        for (int storageId : iArr) {
                            Object countStorageObjects;
                            try {
                                countStorageObjects = cameraSession.countStorageObjects(mtpDevice, storageId, false);
                            } catch (Throwable th) {
                                countStorageObjects = ResultKt.createFailure(th);
                            }
                            Integer zero = 0;
                            // A storage whose count throws contributes 0, so one bad storage
                            // doesn't hide the others; for example counts of 2, a failure and 1
                            // give found = 3.
                            if (countStorageObjects instanceof Failure) {
                                countStorageObjects = zero;
                            }
                            found += ((Number) countStorageObjects).intValue();
                        }
                    }
                }
                round++;
                // Example: on the 4th round, with storages returning 2 and 1, the log reports
                // round 4 with 3 objects.
                if (found > 0) {
                    cameraSession.logMessage("轮询第 " + round + " 轮：新对象 " + found + " 个");
                }
            }
        }
    }

    @Override
    public final void run() {
        // Kinds 0 to 5 start long-running loops; 6 to 9 and any other value run a one-shot
        // teardown.
        switch (this.kind) {
            case 0: {
                CameraSession cameraSession = this.session;
                EosDevice eosDevice = cameraSession.eosSession;
                if (eosDevice != null) {
                    // Timer for the keep-alive command below; i counts consecutive empty batches.
                    long currentTimeMillis = System.currentTimeMillis();
                    int i = 0;
                    while (cameraSession.running) {
                        try {
                            // Each call returns a batch of entries, which are handed to
                            // onEosObjectAdded one by one; the batch stops partway as soon as
                            // running turns false.
                            List<ImportRequest> objectEntries = eosDevice.getObjectEntries();
                            for (ImportRequest eosItem : objectEntries) {
                                if (!cameraSession.running) {
                                    return;
                                }
                                cameraSession.onEosObjectAdded(eosDevice, eosItem);
                            }
                            if (objectEntries.isEmpty()) {
                                i++;
                            } else {
                                i = 0;
                            }
                            long currentTimeMillis2 = System.currentTimeMillis();
                            if (currentTimeMillis2 - currentTimeMillis > 30000L) {
                                try {
                                    // Keep-alive every 30000 ms: command 37149 with no parameters
                                    // and an 8000 ms timeout. Failures are discarded and the timer
                                    // is reset regardless.
                                    eosDevice.sendCommand(37149, new int[0], 8000);
                                } catch (Throwable th) {
                                    ResultKt.createFailure(th);
                                }
                                currentTimeMillis = currentTimeMillis2;
                            }
                            // The i > 0 test is needed because 0 % 150 is 0. With the 400 ms
                            // sleep, 150 empty batches report 150*400/1000 = 60 seconds.
                            if (i > 0 && i % 150 == 0) {
                                cameraSession.logMessage("佳能通道正常，等快门（已等 " + ((i * 400) / 1000) + " 秒）");
                            }
                            Thread.sleep(400L);
                        } catch (InterruptedException unused) {
                            return;
                        } catch (Throwable th) {
                            if (cameraSession.running) {
                                cameraSession.logMessage("佳能通道断了：" + th.getMessage());
                                // A failure in this loop hands teardown kind 6 to a new thread.
                                Thread thread = new Thread(new CameraPollTask(cameraSession, 6));
                                thread.setName("eos-teardown");
                                thread.start();
                            }
                            return;
                        }
                    }
                }
                return;
            }
            case 1: {
                CameraSession cameraSession = this.session;
                PtpCamera2 panaDevice = cameraSession.panaSession;
                if (panaDevice != null) {
                    // currentTimeMillis marks the last waiting log or the last object, and
                    // lastObjectTime marks the last object. The wait message uses the first for
                    // spacing and the second for the figure it reports.
                    long currentTimeMillis = System.currentTimeMillis();
                    long lastObjectTime = currentTimeMillis;
                    while (cameraSession.running) {
                        try {
                            ObjectInfo pollEvent = panaDevice.pollEvent(new LogSink(cameraSession, 6));
                            if (pollEvent == null) {
                                long currentTimeMillis2 = System.currentTimeMillis();
                                // Example: with no object since t = 0, polls at 60 s and 120 s log
                                // 60 and 120 seconds, and each log resets the spacing timer.
                                if (currentTimeMillis2 - currentTimeMillis >= 60000L) {
                                    cameraSession.logMessage("松下通道正常，等快门（已等 " + ((currentTimeMillis2 - lastObjectTime) / 1000) + " 秒）");
                                    currentTimeMillis = currentTimeMillis2;
                                }
                                continue;
                            }
                            lastObjectTime = System.currentTimeMillis();
                            // Uses isSupportedPhoto for the check; unsupported or blank-named
                            // objects are logged and skipped.
                            if (PtpCamera2.isSupportedPhoto(pollEvent) && !StringsKt.isBlank(pollEvent.name)) {
                                Object downloadObject;
                                try {
                                    downloadObject = panaDevice.downloadObject(pollEvent, new LogSink(cameraSession, 7));
                                } catch (Throwable th) {
                                    downloadObject = ResultKt.createFailure(th);
                                }
                                Throwable exceptionOrNull = (downloadObject instanceof Failure ? ((Failure) downloadObject).exception : null);
                                if (exceptionOrNull == null) {
                                    byte[] bArr = (byte[]) downloadObject;
                                    // Unlike the sonySession loop, an empty download here is only
                                    // logged; no session reset follows.
                                    if (bArr.length == 0) {
                                        cameraSession.logMessage(pollEvent.name + " 取图为空");
                                    } else {
                                        String str = lastPathSegment(pollEvent.name);
                                        if (str.length() == 0) {
                                            str = "PANA_" + pollEvent.handle + ".JPG";
                                        }
                                        File file = new File(cameraSession.context.getCacheDir(), "ptp/" + System.currentTimeMillis() + "_" + str);
                                        File parentFile = file.getParentFile();
                                        if (parentFile != null) {
                                            parentFile.mkdirs();
                                        }
                                        try {
                                            FilesKt.writeBytes(file, bArr);
                                        } catch (Throwable th) {
                                            ResultKt.createFailure(th);
                                        }
                                        if (file.length() > 0L) {
                                            cameraSession.logMessage("收到 " + str + "（" + (bArr.length / 1024) + " KB）");
                                            cameraSession.postEvent(MapsKt.mapOf(new Pair[]{new Pair("type", "photo"), new Pair("path", file.getAbsolutePath()), new Pair("name", str)}));
                                        } else {
                                            cameraSession.logMessage(str + " 落盘失败");
                                        }
                                    }
                                } else {
                                    cameraSession.logMessage(pollEvent.name + " 取图失败：" + exceptionOrNull.getMessage());
                                }
                            } else {
                                cameraSession.logMessage("跳过 " + pollEvent.name + "（不是 JPEG）");
                            }
                            // Restarting the spacing timer at the object time means the next wait
                            // message comes 60 s after this object arrived.
                            currentTimeMillis = lastObjectTime;
                        } catch (InterruptedException unused) {
                            return;
                        } catch (Throwable th) {
                            if (cameraSession.running) {
                                cameraSession.logMessage("松下通道断了：" + th.getMessage());
                                // A failure in this loop hands teardown kind 7 to a new thread.
                                Thread thread = new Thread(new CameraPollTask(cameraSession, 7));
                                thread.setName("pana-teardown");
                                thread.start();
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 2: {
                CameraSession cameraSession = this.session;
                NikonDevice nikonDevice = cameraSession.nikonSession;
                if (nikonDevice != null) {
                    int i = 0;
                    while (cameraSession.running) {
                        try {
                            // When the event read yields nothing, a second lookup goes through
                            // findFirstObject before the round counts as empty.
                            ObjectInfo nikonObject = nikonDevice.readEvent(new LogSink(cameraSession, 11));
                            if (nikonObject == null) {
                                nikonObject = nikonDevice.findFirstObject(new LogSink(cameraSession, 12));
                            }
                            if (nikonObject == null) {
                                i++;
                                // Every 40th empty round logs i*3/2 seconds, so the 40th reports
                                // 60 seconds.
                                if (i % 40 == 0) {
                                    cameraSession.logMessage("尼康通道正常，等快门（已等 " + ((i * 3) / 2) + " 秒）");
                                }
                                continue;
                            }
                            i = 0;
                            if (NikonDevice.isJpegObject(nikonObject) && !StringsKt.isBlank(nikonObject.name)) {
                                Object downloadObject;
                                try {
                                    downloadObject = nikonDevice.downloadImage(nikonObject, new LogSink(cameraSession, 13));
                                } catch (Throwable th) {
                                    downloadObject = ResultKt.createFailure(th);
                                }
                                Throwable exceptionOrNull = (downloadObject instanceof Failure ? ((Failure) downloadObject).exception : null);
                                if (exceptionOrNull == null) {
                                    byte[] bArr = (byte[]) downloadObject;
                                    // An empty result is logged, and its handle is not added to
                                    // skippedHandles; the same holds for a failed download.
                                    if (bArr.length == 0) {
                                        cameraSession.logMessage(nikonObject.name + " 取图为空");
                                    } else {
                                        // The handle goes into skippedHandles right after a
                                        // non-empty download, before saving, so it stays recorded
                                        // even if the file write fails; -65535 is never added.
                                        int id = nikonObject.handle;
                                        if (id != -65535) {
                                            nikonDevice.skippedHandles.add(id);
                                        }
                                        String str = lastPathSegment(nikonObject.name);
                                        if (str.length() == 0) {
                                            str = "NIKON_" + nikonObject.handle + ".JPG";
                                        }
                                        File file = new File(cameraSession.context.getCacheDir(), "ptp/" + System.currentTimeMillis() + "_" + str);
                                        File parentFile = file.getParentFile();
                                        if (parentFile != null) {
                                            parentFile.mkdirs();
                                        }
                                        try {
                                            FilesKt.writeBytes(file, bArr);
                                        } catch (Throwable th) {
                                            ResultKt.createFailure(th);
                                        }
                                        if (file.length() > 0L) {
                                            cameraSession.logMessage("收到 " + str + "（" + (bArr.length / 1024) + " KB）");
                                            cameraSession.postEvent(MapsKt.mapOf(new Pair[]{new Pair("type", "photo"), new Pair("path", file.getAbsolutePath()), new Pair("name", str)}));
                                        } else {
                                            cameraSession.logMessage(str + " 落盘失败");
                                        }
                                    }
                                } else {
                                    cameraSession.logMessage(nikonObject.name + " 取图失败：" + exceptionOrNull.getMessage());
                                }
                            } else {
                                cameraSession.logMessage("跳过 " + nikonObject.name + "（不是 JPEG）");
                                // Skipped objects are recorded too, unless the handle is -65535.
                                int id = nikonObject.handle;
                                if (id != -65535) {
                                    nikonDevice.skippedHandles.add(id);
                                }
                            }
                        } catch (InterruptedException unused) {
                            return;
                        } catch (Throwable th) {
                            if (cameraSession.running) {
                                cameraSession.logMessage("尼康通道断了：" + th.getMessage());
                                // A failure in this loop hands teardown kind 9 to a new thread.
                                Thread thread = new Thread(new CameraPollTask(cameraSession, 9));
                                thread.setName("nikon-teardown");
                                thread.start();
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 3:
                pollSony();
                return;
            case 4: {
                CameraSession cameraSession = this.session;
                MtpDevice mtpDevice = cameraSession.mtpDevice;
                // MtpDevice.readEvent exists only from API 28 (Android P), so on older versions
                // this case returns at once.
                if (mtpDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Holds the event codes already logged; each distinct code is logged once, on
                    // its first arrival, with its first parameter in hex.
                    HashSet<Integer> seenCodes = new HashSet<>();
                    // The new CancellationSignal is stored on the session so other code can cancel
                    // the blocking readEvent. Cancelling makes readEvent throw, which ends this
                    // loop through the catch below.
                    CancellationSignal cancellationSignal = cameraSession.cancelSignal = new CancellationSignal();
                    while (cameraSession.running) {
                        try {
                            MtpEvent readEvent = mtpDevice.readEvent(cancellationSignal);
                            int eventCode = readEvent.getEventCode();
                            int parameter = readEvent.getParameter1();
                            if (seenCodes.add(eventCode)) {
                                cameraSession.logMessage(String.format("相机事件 0x%04X（参数 0x%08X）", Arrays.copyOf(new Object[]{Integer.valueOf(eventCode), Integer.valueOf(parameter)}, 2)));
                            }
                            // Vendor-range events (0xCxxx) with a non-zero parameter are handled as well
                            if (!CameraSession.OBJECT_ADDED_EVENTS.contains(eventCode) && (parameter == 0 || (eventCode & 0xf000) != 49152)) {
                                continue;
                            }
                            cameraSession.onObjectAdded(mtpDevice, parameter);
                        } catch (Throwable th) {
                            if (cameraSession.running) {
                                cameraSession.logMessage("事件通道不可用（" + th.getClass().getSimpleName() + "），改靠轮询");
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 5:
                pollStorage();
                return;
            // Kinds 6 to 9 are the teardowns started by the eosSession, panaSession, sonySession
            // and nikonSession loops respectively; all four do the same work.
            case 6: {
                CameraSession cameraSession = this.session;
                // disconnect returns before the event is posted, so listeners hear of it only
                // after the disconnect has run.
                cameraSession.disconnect();
                cameraSession.postEvent(MapsKt.mapOf(new Pair("type", "disconnected")));
                return;
            }
            case 7: {
                CameraSession cameraSession = this.session;
                cameraSession.disconnect();
                cameraSession.postEvent(MapsKt.mapOf(new Pair("type", "disconnected")));
                return;
            }
            case 8: {
                CameraSession cameraSession = this.session;
                cameraSession.disconnect();
                cameraSession.postEvent(MapsKt.mapOf(new Pair("type", "disconnected")));
                return;
            }
            case 9: {
                CameraSession cameraSession = this.session;
                cameraSession.disconnect();
                cameraSession.postEvent(MapsKt.mapOf(new Pair("type", "disconnected")));
                return;
            }
            default: {
                CameraSession cameraSession = this.session;
                cameraSession.disconnect();
                // Any kind outside 0 to 9 also disconnects but marks the event with unplugged =
                // true, the only place that flag is set here.
                cameraSession.postEvent(MapsKt.mapOf(new Pair[]{new Pair("type", "disconnected"), new Pair("unplugged", Boolean.TRUE)}));
                return;
            }
        }
    }
}
