// Stand-in for the image-loading library's multi-model loader factory (outside library, not served).
package F2;

public class w_2 {
}
