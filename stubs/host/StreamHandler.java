// Stand-in for the UI host's event-channel stream handler (Flutter engine, not served): onListen on listen, onCancel on cancel.
package host;

public interface StreamHandler {
    void onListen(EventSink sink);

    void onCancel();
}
