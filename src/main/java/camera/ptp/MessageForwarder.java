package camera.ptp;

/** Receives the sessions' progress and diagnostic lines. */
public interface MessageForwarder {
    void log(String message);
}
