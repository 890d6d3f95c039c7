// Stand-in for the media extractor's SEI message consumer (outside library, not served): takes one SEI buffer with its time.
package app.extract;

import app.util.ByteCursor;

public interface SeiConsumer {
    void dispatchFrame(long timeUs, ByteCursor buffer);
}
