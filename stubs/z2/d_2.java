// Stand-in for the image-loading library's encoder (outside library, not served): writes data into a file.
package z2;

import java.io.File;

public interface d_2 {
    boolean r(Object data, File file, j_2 options);
}
