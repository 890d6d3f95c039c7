// Stand-in for the camera-preview image-capture use case (outside library, not served): s holds a pending flash mode, J the current one, N applies it.
package E;

import java.util.concurrent.atomic.AtomicReference;

public class h0_2 extends U0_2 {
    public final AtomicReference s = new AtomicReference();
    private final int flashMode;

    public h0_2(int flashMode) {
        this.flashMode = flashMode;
    }

    public int J() {
        return flashMode;
    }

    // Applies the current flash mode to the camera; with no camera bound there is nothing to apply.
    public void N() {
    }
}
