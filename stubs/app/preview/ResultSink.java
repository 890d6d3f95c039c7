// Stand-in for the camera-preview plug-in's result callback (outside library, not served): takes a task's result.
package app.preview;

public interface ResultSink {
    void deliver(Object value);
}
