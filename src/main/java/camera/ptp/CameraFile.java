package camera.ptp;

/** A file on the camera's card; taken is in seconds since the epoch. */
public final class CameraFile {
    public final int handle;
    public final int format;
    public final int size;
    public final long taken;
    public final String name;

    public CameraFile(int handle, int format, int size, long taken, String name) {
        this.handle = handle;
        this.format = format;
        this.size = size;
        this.taken = taken;
        this.name = name;
    }
}
