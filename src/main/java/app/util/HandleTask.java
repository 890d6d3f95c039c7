package app.util;

import app.messaging.ChannelResult;
import camera.ptp.CallbackNotifyTask;
import camera.ptp.CameraSession;

/**
 * Reads one card thumbnail off the channel thread and replies with its bytes (null when there is
 * none) on the main looper. Kind 2 is the only kind passed.
 */
public final class HandleTask implements Runnable {
    public final int handle;
    public final int kind;
    public final CameraSession session;
    public final ChannelResult callback;

    public HandleTask(int handle, int kind, CameraSession session, ChannelResult callback) {
        this.handle = handle;
        this.kind = kind;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void run() {
        byte[] thumbnail = session.getThumbnail(handle);
        session.mainHandler.post(new CallbackNotifyTask(callback, thumbnail, 1));
    }
}
