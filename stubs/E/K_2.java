// Stand-in for a camera-preview result value handed to a success callback (outside library, not served).
package E;

public class K_2 {
}
