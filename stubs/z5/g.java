// Stand-in for the UI host's event sink (Flutter engine, not served): receives the events of an event channel.
package z5;

public interface g {
    void success(Object event);
}
