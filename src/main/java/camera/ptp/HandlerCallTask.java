package camera.ptp;

import support.ErrorLogger;
import channel.ResultCallback;
import core.ResultChecker;
import dispatch.BooleanPost;

import android.os.Handler;

/**
 * Runs one session call and posts the outcome through mainHandler. Kind 0 fires the shutter, kind
 * 1 disconnects, and any other kind lists storage cards.
 */
public final class HandlerCallTask implements Runnable {
    public final int kind;
    public final CameraSession session;
    public final ResultCallback callback;

    public HandlerCallTask(CameraSession cameraSession, ResultCallback resultCallback, int i) {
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
                ResultCallback resultCallback = this.callback;
                if (ptpCamera == null) {
                    // With no sonySession the callback gets a CallbackPost of kind 1 instead of a
                    // boolean.
                    handler.post(new CallbackPost(resultCallback, 1));
                } else {
                    Object triggerShutter;
                    try {
                        triggerShutter = ptpCamera.triggerShutter(new LogSink(cameraSession, 0));
                    } catch (Throwable th) {
                        triggerShutter = ErrorLogger.logError(th);
                    }
                    Throwable exceptionOrNull = ResultChecker.exceptionOrNull(triggerShutter);
                    // A failure is logged and turned into false, so the cast below only ever sees
                    // the Boolean from a successful trigger.
                    if (exceptionOrNull != null) {
                        cameraSession.logMessage("触发失败：" + exceptionOrNull.getMessage());
                        triggerShutter = Boolean.FALSE;
                    }
                    boolean triggered = (Boolean) triggerShutter;
                    handler.post(new BooleanPost(resultCallback, triggered, 1));
                }
                return;
            }
            case 1: {
                CameraSession cameraSession = this.session;
                cameraSession.disconnect();
                cameraSession.mainHandler.post(new CallbackPost(this.callback, 0));
                return;
            }
            default: {
                CameraSession cameraSession = this.session;
                Object listStorageCards;
                try {
                    listStorageCards = cameraSession.listStorageCards();
                } catch (Throwable th) {
                    listStorageCards = ErrorLogger.logError(th);
                }
                // The raw result is posted, failure included, and ResultPost decides how to report
                // it.
                cameraSession.mainHandler.post(new ResultPost(0, listStorageCards, this.callback));
                return;
            }
        }
    }
}
