// Stand-in for the camera-preview preview use case (outside library, not served).
package E;

public class y0_2 extends U0_2 {
}
