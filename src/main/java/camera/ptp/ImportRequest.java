package camera.ptp;

/** A Canon object to fetch; release marks the ones that must be handed back with 0x9117. */
public final class ImportRequest {
    public final int handle;
    public final int format;
    public final int size;
    public final String name;
    public final boolean release;

    public ImportRequest(int handle, int format, int size, String name, boolean release) {
        this.handle = handle;
        this.format = format;
        this.size = size;
        this.name = name;
        this.release = release;
    }
}
