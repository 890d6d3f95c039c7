// Stand-in for an image-loading data decoder (outside library, not served).
package F2;

public class z_2 {
    public z_2(int kind) {
    }
}
