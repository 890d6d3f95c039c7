// Stand-in for the camera-preview "camera unavailable" exception (outside library, not served).
package Q;

public class d_2 extends Exception {
    public d_2(String message) {
        super(message);
    }
}
