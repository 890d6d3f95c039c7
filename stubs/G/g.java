// Stand-in for the camera-preview use-case types (outside library, not served).
package G;

public enum g {
    IMAGE_CAPTURE,
    PREVIEW,
    VIDEO_CAPTURE,
    IMAGE_ANALYSIS
}
