/*
 * Runs one blocking CameraSession request and hands its outcome back by posting to mainHandler, so
 * the callback runs on that handler's thread. Kind 0 fires the shutter through sonySession, kind 1
 * disconnects, and any other kind lists card photos.
 */
package camera.ptp;

import kotlin.ResultKt;
import app.messaging.ChannelResult;
import kotlin.Result.Failure;

import android.os.Handler;

public final class HandlerCallTask implements Runnable {
    public final int kind;
    public final CameraSession session;
    public final ChannelResult callback;

    public HandlerCallTask(CameraSession cameraSession, ChannelResult resultCallback, int i) {
        this.kind = i;
        this.session = cameraSession;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CameraSession cameraSession = this.session;
                PtpCamera ptpCamera = cameraSession.sonySession;
                Handler handler = cameraSession.mainHandler;
                ChannelResult resultCallback = this.callback;
                // With no sonySession nothing is attempted, and CallbackPost kind 1 is posted
                // instead.
                if (ptpCamera == null) {
                    handler.post(new CallbackPost(resultCallback, 1));
                } else {
                    Object triggerShutter;
                    try {
                        triggerShutter = ptpCamera.fireShutter(new LogSink(cameraSession, 0));
                    } catch (Throwable th) {
                        triggerShutter = ResultKt.createFailure(th);
                    }
                    Throwable exceptionOrNull = (triggerShutter instanceof Failure ? ((Failure) triggerShutter).exception : null);
                    // A shutter failure is logged and reported as false, so the caller gets
                    // success(false) rather than an error.
                    if (exceptionOrNull != null) {
                        cameraSession.logMessage("触发失败：" + exceptionOrNull.getMessage());
                        triggerShutter = Boolean.FALSE;
                    }
                    boolean triggered = (Boolean) triggerShutter;
                    // Kind 1 makes CallbackNotifyTask drop an IllegalStateException thrown by
                    // success.
                    handler.post(new CallbackNotifyTask(resultCallback, triggered, 1));
                }
                return;
            }
            case 1: {
                CameraSession cameraSession = this.session;
                // The reply is posted only after disconnect returns.
                cameraSession.disconnect();
                cameraSession.mainHandler.post(new CallbackPost(this.callback, 0));
                return;
            }
            default: {
                CameraSession cameraSession = this.session;
                Object listStorageCards;
                try {
                    listStorageCards = cameraSession.listCardPhotos();
                } catch (Throwable th) {
                    listStorageCards = ResultKt.createFailure(th);
                }
                // Unlike ListLoadTask, a failure is not replaced here: ResultPost receives either
                // the photo list or the Result failure object itself.
                cameraSession.mainHandler.post(new ResultPost(0, listStorageCards, this.callback));
                return;
            }
        }
    }
}
