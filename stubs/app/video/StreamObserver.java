// Stand-in for the camera-preview library's stream-update capture callback (outside library, not served): bound to the done flag, the completer and the video capture.
package app.video;

import app.capture.StreamUpdateSource;
import app.concurrent.FutureCompleter;

import java.util.concurrent.atomic.AtomicBoolean;

public class StreamObserver {
    public final AtomicBoolean done;
    public final FutureCompleter completer;
    public final StreamUpdateSource source;

    public StreamObserver(AtomicBoolean done, FutureCompleter completer, StreamUpdateSource source) {
        this.done = done;
        this.completer = completer;
        this.source = source;
    }
}
