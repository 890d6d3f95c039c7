// Stand-in for a supplier interface of the image-loading library (outside library, not served).
package P;

public interface c {
    Object h();
}
