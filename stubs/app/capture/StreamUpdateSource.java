// Stand-in for the camera-preview library's video capture that notifies stream updates (outside library, not served): source is its session config, with the observers of its captures.
package app.capture;

import app.video.StreamObserver;

import java.util.ArrayList;
import java.util.List;

public class StreamUpdateSource {
    public final Source source = new Source();

    public static class Source {
        public final Object config = new MutableConfig();
        public final List<StreamObserver> observers = new ArrayList<>();

        public void observe(StreamObserver observer) {
            observers.add(observer);
        }

        public void removeObserver(StreamObserver observer) {
            observers.remove(observer);
        }
    }
}
