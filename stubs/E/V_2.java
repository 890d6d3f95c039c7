// Stand-in for the camera-preview image-analysis use case (outside library, not served).
package E;

public class V_2 extends U0_2 {
}
