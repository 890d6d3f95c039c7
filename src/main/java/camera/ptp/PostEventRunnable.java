package camera.ptp;

import app.concurrent.FutureCompleter;
import app.streams.AudioSourceHost;

/** Releases an audio source and resolves the completer waiting for it; posted to the source's own executor. */
public final class PostEventRunnable implements Runnable {
    public final int kind;
    public final AudioSourceHost source;
    public final FutureCompleter completer;

    public PostEventRunnable(int kind, AudioSourceHost source, FutureCompleter completer) {
        this.kind = kind;
        this.source = source;
        this.completer = completer;
    }

    @Override
    public final void run() {
        source.release();
        completer.set(null);
    }
}
