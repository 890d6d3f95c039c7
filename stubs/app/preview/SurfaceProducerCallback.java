// Stand-in for the camera-preview plug-in's surface producer callback (outside library, not served): bound to one surface request.
package app.preview;

import app.camera.PreviewSurfaceRequest;
import io.flutter.view.TextureRegistry;

public class SurfaceProducerCallback implements TextureRegistry.SurfaceProducer.Callback {
    public final PreviewSurfaceRequest request;
    public final int kind;

    public SurfaceProducerCallback(PreviewSurfaceRequest request, int kind) {
        this.request = request;
        this.kind = kind;
    }
}
