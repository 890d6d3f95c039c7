// Stand-in for the camera-preview plug-in's surface release callback (outside library, not served): bound to one surface.
package app.preview;

import android.view.Surface;

public class SurfaceReleaser {
    public final int kind;
    public final Surface surface;

    public SurfaceReleaser(int kind, Surface surface) {
        this.kind = kind;
        this.surface = surface;
    }
}
