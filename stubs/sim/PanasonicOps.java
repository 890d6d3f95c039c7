// Part of the simulated USB PTP camera (a device, not rebuilt): the Panasonic operations (vendor 1242), answered from the camera's state.
package sim;

/**
 * Panasonic reports a new photo on the interrupt endpoint (event 0xC108, the object's handle) and
 * offers its own ObjectInfo (0x9110, same dataset as the standard one) and chunked read (0x9112:
 * handle, offset, length).
 */
public final class PanasonicOps implements VendorOps {
    public static final int GET_OBJECT_INFO = 0x9110, GET_PARTIAL_OBJECT = 0x9112;
    public static final int OBJECT_ADDED = 0xC108;

    @Override
    public int[] operations() {
        return new int[]{GET_OBJECT_INFO, GET_PARTIAL_OBJECT};
    }

    @Override
    public void photoTaken(SimCamera camera, SimCamera.Obj o) {
        camera.raiseEvent(OBJECT_ADDED, o.handle);
    }

    @Override
    public SimCamera.Reply answer(SimCamera cam, int op, int[] p, byte[] dataOut) {
        switch (op) {
            case GET_OBJECT_INFO:
                return cam.answerStandard(0x1008, p);
            case GET_PARTIAL_OBJECT: {
                SimCamera.Obj o = cam.objects.get(p[0]);
                if (o == null) return new SimCamera.Reply(SimCamera.INVALID_HANDLE, null);
                return new SimCamera.Reply(SimCamera.OK, SimCamera.slice(o, p[1], p[2]));
            }
            default:
                return null;
        }
    }
}
