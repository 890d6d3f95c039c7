// Part of the simulated USB PTP camera (a device, not rebuilt): the Sony remote-control operations (vendor 1356), answered from the camera's state.
package sim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * In PC-remote mode Sony hands photos over one at a time under the handle 0xFFFFC001: a photo
 * taken waits in the camera (property 0xD215 reads 0x8000 plus the count waiting) and is announced
 * on the interrupt endpoint with event 0xC201. GetObject or the chunked read 0x9211 (handle,
 * offset, 0, length) of the whole photo hands it over. The shutter buttons are device properties
 * 0xD2C1 (half) and 0xD2C2 (full) set through 0x9207 with a 16-bit value (2 pressed, 1 released).
 */
public final class SonyOps implements VendorOps {
    public static final int SDIO_CONNECT = 0x9201, GET_EXT_DEVICE_INFO = 0x9202, GET_PROP_VALUE = 0x9204,
            SET_CONTROL_DEVICE_B = 0x9207, GET_ALL_PROP_DATA = 0x9209, GET_PARTIAL_OBJECT = 0x9211, RECEIVE_MODE = 0x9212;
    public static final int OBJECT_ADDED = 0xC201, LATEST = 0xFFFFC001;
    public static final int PENDING = 0xD215, HALF_PRESS = 0xD2C1, FULL_PRESS = 0xD2C2;

    private final ArrayDeque<SimCamera.Obj> pending = new ArrayDeque<>();
    /** Button settings received, in order, as "D2C1=2". */
    public final List<String> buttons = new ArrayList<>();
    public int sdioStep = 0, receiveMode = 0;

    @Override
    public int[] operations() {
        return new int[]{SDIO_CONNECT, GET_EXT_DEVICE_INFO, GET_PROP_VALUE, SET_CONTROL_DEVICE_B,
                GET_ALL_PROP_DATA, GET_PARTIAL_OBJECT, RECEIVE_MODE};
    }

    @Override
    public void photoTaken(SimCamera camera, SimCamera.Obj o) {
        synchronized (this) {
            pending.add(o);
        }
        camera.raiseEvent(OBJECT_ADDED, LATEST);
    }

    private int pendingValue() {
        return pending.isEmpty() ? 0 : 0x8000 | pending.size();
    }

    @Override
    public synchronized SimCamera.Reply answer(SimCamera cam, int op, int[] p, byte[] dataOut) {
        boolean latest = p.length > 0 && p[0] == LATEST;
        SimCamera.Obj o = latest ? pending.peek() : p.length > 0 ? cam.objects.get(p[0]) : null;
        switch (op) {
            case SDIO_CONNECT:
                sdioStep = p.length > 0 ? p[0] : 0;
                return new SimCamera.Reply(SimCamera.OK, null);
            case GET_EXT_DEVICE_INFO:
                return new SimCamera.Reply(SimCamera.OK, new PtpData().u16(p.length > 0 ? p[0] : 0)
                        .u16s(PENDING).u16s(HALF_PRESS, FULL_PRESS).toBytes());
            case RECEIVE_MODE:
                receiveMode = p.length > 0 ? p[0] : 0;
                return new SimCamera.Reply(SimCamera.OK, null);
            case GET_PROP_VALUE:
                if (p.length == 0 || p[0] != PENDING) return new SimCamera.Reply(0x200A, null);
                return new SimCamera.Reply(SimCamera.OK, new PtpData().u16(pendingValue()).toBytes());
            case GET_ALL_PROP_DATA:
                // One property descriptor: code, UINT16, read-only, enabled, default, current, no form.
                return new SimCamera.Reply(SimCamera.OK, new PtpData().u32(1).u32(0).u16(PENDING).u16(4)
                        .u8(0).u8(1).u16(0).u16(pendingValue()).u8(0).toBytes());
            case SET_CONTROL_DEVICE_B: {
                int prop = p.length > 0 ? p[0] : 0;
                if ((prop != HALF_PRESS && prop != FULL_PRESS) || dataOut == null || dataOut.length < 2) {
                    return new SimCamera.Reply(0x200A, null);
                }
                buttons.add(String.format("%04X=%d", prop, (dataOut[0] & 0xFF) | (dataOut[1] & 0xFF) << 8));
                return new SimCamera.Reply(SimCamera.OK, null);
            }
            case 0x1008:
                if (!latest) return null;
                return o == null ? new SimCamera.Reply(SimCamera.INVALID_HANDLE, null) : new SimCamera.Reply(SimCamera.OK, SimCamera.objectInfo(o));
            case 0x1009:
                if (!latest) return null;
                if (o == null) return new SimCamera.Reply(SimCamera.INVALID_HANDLE, null);
                pending.poll();
                return new SimCamera.Reply(SimCamera.OK, o.bytes);
            case GET_PARTIAL_OBJECT: {
                if (p.length < 4) return new SimCamera.Reply(SimCamera.INVALID_PARAMETER, null);
                if (o == null) return new SimCamera.Reply(SimCamera.INVALID_HANDLE, null);
                byte[] chunk = SimCamera.slice(o, p[1], p[3]);
                if (latest && p[1] + chunk.length >= o.bytes.length) pending.poll();
                return new SimCamera.Reply(SimCamera.OK, chunk);
            }
            default:
                return null;
        }
    }
}
