// Stand-in for the UI host's event sink (Flutter engine, not served): receives the events of an event channel.
package host;

public interface EventSink {
    void success(Object event);
}
