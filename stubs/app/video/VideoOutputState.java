// Stand-in for the camera-preview library's video output state (outside library, not served): listener is told of its changes.
package app.video;

import app.camera.CameraListener;

public class VideoOutputState {
    public CameraListener listener;
}
