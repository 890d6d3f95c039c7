// Stand-in for the camera-preview library's surface request (outside library, not served): the preview's size, and the surface handed over for it.
package app.camera;

import android.util.Size;
import android.view.Surface;

import app.preview.SurfaceReleaser;

import java.util.concurrent.Executor;

public class PreviewSurfaceRequest {
    public final Size resolution;
    public Surface surface;
    public Executor executor;
    public SurfaceReleaser releaser;

    public PreviewSurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    // Takes the surface; the releaser is called on the executor once the camera is done with it.
    public void provideSurface(Surface surface, Executor executor, SurfaceReleaser releaser) {
        this.surface = surface;
        this.executor = executor;
        this.releaser = releaser;
    }
}
