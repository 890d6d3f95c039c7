// Stand-in for the camera-preview stabilization modes (outside library, not served).
package M;

public enum b_2 {
    PREVIEW,
    ON
}
