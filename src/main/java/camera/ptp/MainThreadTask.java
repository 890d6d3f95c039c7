package camera.ptp;

import java.util.Map;

/** Hands one event to the session's event sink; posted to the main looper. Without a listener the event is dropped. */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final CameraSession session;
    public final Map event;

    public MainThreadTask(int kind, CameraSession session, Map event) {
        this.kind = kind;
        this.session = session;
        this.event = event;
    }

    @Override
    public final void run() {
        host.EventSink sink = session.getEventSink();
        if (sink != null) {
            sink.success(event);
        }
    }
}
