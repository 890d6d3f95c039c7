// Stand-in for the media player's load information (outside library, not served): dataType is the kind of data loaded.
package app.source;

public class MediaLoadInfo {
    public final int dataType;

    public MediaLoadInfo(int dataType) {
        this.dataType = dataType;
    }
}
