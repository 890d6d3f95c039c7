// Stand-in for the camera-preview library's video output listener (outside library, not served).
package app.camera;

public interface CameraListener {
}
