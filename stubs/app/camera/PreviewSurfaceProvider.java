// Stand-in for the camera-preview library's surface provider (outside library, not served): answers a preview's surface request.
package app.camera;

public interface PreviewSurfaceProvider {
    void onSurfaceRequested(PreviewSurfaceRequest request);
}
