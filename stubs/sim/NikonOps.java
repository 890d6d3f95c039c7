// Part of the simulated USB PTP camera (a device, not rebuilt): the Nikon operations (vendor 1200), answered from the camera's state.
package sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Nikon announces a photo stored on the card with ObjectAdded (0x4002, its handle) on the
 * interrupt endpoint and keeps the same event for GetEvent (0x90C7: a u16 count, then per event a
 * u16 code and a u32 parameter; reading empties the queue). DeviceReady (0x90C8): the simulated
 * camera is never busy.
 */
public final class NikonOps implements VendorOps {
    public static final int GET_EVENT = 0x90C7, DEVICE_READY = 0x90C8;
    public static final int OBJECT_ADDED = 0x4002;

    private final List<int[]> queued = new ArrayList<>();

    @Override
    public int[] operations() {
        return new int[]{GET_EVENT, DEVICE_READY};
    }

    @Override
    public void photoTaken(SimCamera camera, SimCamera.Obj o) {
        synchronized (this) {
            queued.add(new int[]{OBJECT_ADDED, o.handle});
        }
        camera.raiseEvent(OBJECT_ADDED, o.handle);
    }

    @Override
    public synchronized SimCamera.Reply answer(SimCamera cam, int op, int[] p, byte[] dataOut) {
        switch (op) {
            case GET_EVENT: {
                PtpData d = new PtpData().u16(queued.size());
                for (int[] e : queued) d.u16(e[0]).u32(e[1]);
                queued.clear();
                return new SimCamera.Reply(SimCamera.OK, d.toBytes());
            }
            case DEVICE_READY:
                return new SimCamera.Reply(SimCamera.OK, null);
            default:
                return null;
        }
    }
}
