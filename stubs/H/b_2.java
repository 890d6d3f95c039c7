// Stand-in for the camera-preview feature types (outside library, not served).
package H;

public enum b_2 {
    IMAGE_FORMAT,
    DYNAMIC_RANGE,
    FPS_RANGE,
    VIDEO_STABILIZATION,
    RECORDING_QUALITY
}
