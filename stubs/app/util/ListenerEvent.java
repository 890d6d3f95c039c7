// Stand-in for the media player's listener event (outside library, not served): what is done to each listener.
package app.util;

public interface ListenerEvent {
    void accept(Object event);
}
