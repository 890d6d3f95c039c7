// Stand-in for the camera-preview library's video output that takes a listener (outside library, not served).
package app.camera;

public interface CameraListenerTarget {
    void setListener(CameraListener listener);
}
