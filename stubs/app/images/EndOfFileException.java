// Stand-in for the image-loading byte reader's end-of-stream exception (outside library, not served).
package app.images;

import java.io.IOException;

public class EndOfFileException extends IOException {
    public EndOfFileException() {
        super("Unexpectedly reached end of a file");
    }
}
