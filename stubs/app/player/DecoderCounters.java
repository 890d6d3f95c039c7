// Stand-in for the media player's decoder counters (outside library, not served): frames dropped and skipped.
package app.player;

public class DecoderCounters {
    public int droppedCount;
    public int skippedCount;
}
