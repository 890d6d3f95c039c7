// Stand-in for the media player's wrapper (outside library, not served): player is the wrapped player's state.
package app.player;

public class PlayerWrapper {
    public final PlayerSnapshot player;

    public PlayerWrapper(PlayerSnapshot player) {
        this.player = player;
    }
}
