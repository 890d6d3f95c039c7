// Stand-in for the camera-preview library's audio source (outside library, not served): its work runs on executor; release stops it for good.
package app.streams;

import java.util.concurrent.Executor;

public class AudioSourceHost {
    public final Executor executor;
    public boolean released;

    public AudioSourceHost(Executor executor) {
        this.executor = executor;
    }

    public void release() {
        released = true;
    }
}
