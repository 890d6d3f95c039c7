// Stand-in for the camera-preview "operation canceled" exception (outside library, not served).
package E;

public class n extends Exception {
    public n(String message) {
        super(message);
    }
}
