// Part of the simulated USB PTP camera (a device, not rebuilt): a camera of any other vendor, reached over android.mtp.MtpDevice, with the standard operations only.
package sim;

/**
 * No vendor operations; a new photo raises the standard ObjectAdded event (0x4002, the object's
 * handle). A camera made with foldersOnly lists objects folder by folder only: GetObjectHandles
 * for all objects at once (parent 0) is answered Parameter Not Supported.
 */
public final class StandardOps implements VendorOps {
    public static final int OBJECT_ADDED = 0x4002, PARAMETER_NOT_SUPPORTED = 0x2006;
    private final boolean foldersOnly;

    public StandardOps(boolean foldersOnly) {
        this.foldersOnly = foldersOnly;
    }

    @Override
    public int[] operations() {
        return new int[0];
    }

    @Override
    public void photoTaken(SimCamera camera, SimCamera.Obj o) {
        camera.raiseEvent(OBJECT_ADDED, o.handle);
    }

    @Override
    public SimCamera.Reply answer(SimCamera camera, int op, int[] p, byte[] dataOut) {
        if (foldersOnly && op == 0x1007 && (p.length < 3 || p[2] == 0)) {
            return new SimCamera.Reply(PARAMETER_NOT_SUPPORTED, null);
        }
        return null;
    }
}
