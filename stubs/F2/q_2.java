// Stand-in for the image-loading library's model loader (outside library, not served).
package F2;

public interface q_2 {
}
