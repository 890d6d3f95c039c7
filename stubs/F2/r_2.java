// Stand-in for the image-loading library's model-loader factory (outside library, not served).
package F2;

public interface r_2 {
    q_2 j(w_2 factory);
}
