// Stand-in for an image-loading component (outside library, not served).
package E2;

public class e_2 {
}
