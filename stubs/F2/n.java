// Stand-in for the image-loading library's model cache (outside library, not served).
package F2;

public class n {
    public n(long size) {
    }
}
