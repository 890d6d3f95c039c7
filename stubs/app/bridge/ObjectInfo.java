// Stand-in for the media player's wrapper (outside library, not served): player is the wrapped player's state.
package app.bridge;

import app.player.PlayerSnapshot;

public class ObjectInfo {
    public final PlayerSnapshot player;

    public ObjectInfo(PlayerSnapshot player) {
        this.player = player;
    }
}
