// Stand-in for the image-loading library's encoder (outside library, not served): writes data into a file.
package app.images;

import java.io.File;

public interface Encoder {
    boolean encode(Object data, File file, Options options);
}
