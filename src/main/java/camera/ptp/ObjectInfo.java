package camera.ptp;

/** The fields of a PTP ObjectInfo that the sessions use. */
public final class ObjectInfo {
    public final int handle;
    public final int format;
    public final int size;
    public final String name;

    public ObjectInfo(int handle, int format, int size, String name) {
        this.handle = handle;
        this.format = format;
        this.size = size;
        this.name = name;
    }
}
