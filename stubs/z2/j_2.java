// Stand-in for the image-loading library's options (outside library, not served).
package z2;

public class j_2 {
}
