// Stand-in for the media player's playback statistics (outside library, not served): what the analytics listeners collect.
package app.analytics;

import app.player.PlayerSnapshot;

public class SessionStats {
    public PlayerSnapshot latestSnapshot;
    public int totalDropped;
    public int totalSkipped;
    public int lastDataType;
}
