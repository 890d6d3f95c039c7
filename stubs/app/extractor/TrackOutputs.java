// Stand-in for the media extractor's caption track outputs (outside library, not served): each output keeps the samples written to it.
package app.extractor;

import java.util.ArrayList;
import java.util.List;

public class TrackOutputs {
    public final Output[] outputs;

    public TrackOutputs(int count) {
        outputs = new Output[count];
        for (int i = 0; i < count; i++) {
            outputs[i] = new Output();
        }
    }

    public static class Output {
        public final List<Long> times = new ArrayList<>();
        public final List<byte[]> samples = new ArrayList<>();

        public void sample(long timeUs, byte[] data) {
            times.add(timeUs);
            samples.add(data);
        }
    }
}
