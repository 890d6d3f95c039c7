// Stand-in for a media player event (outside library, not served).
package app.player;

public class PlayerEvent {
}
