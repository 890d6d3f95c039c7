// Stand-in for the media player's state snapshot (outside library, not served): metadata is the current media metadata.
package app.player;

public class PlayerSnapshot {
    public final Object metadata;

    public PlayerSnapshot(Object metadata) {
        this.metadata = metadata;
    }
}
