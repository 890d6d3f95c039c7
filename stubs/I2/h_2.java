// Stand-in for the image-loading byte reader's end-of-stream exception (outside library, not served).
package I2;

import java.io.IOException;

public class h_2 extends IOException {
    public h_2() {
        super("Unexpectedly reached end of a file");
    }
}
