// Stand-in for an image-loading component (outside library, not served).
package B2;

public class s_2 {
}
