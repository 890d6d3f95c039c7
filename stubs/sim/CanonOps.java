// Part of the simulated USB PTP camera (a device, not rebuilt): the Canon EOS operations (vendor 1193), answered from the camera's state.
package sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Canon reports new objects as event records that the host polls with GetEvent (0x9116) instead
 * of on the interrupt endpoint. Records: 0xC181 object added (handle @8, format @16, size @28,
 * name @40); the list ends with an 8-byte record of type 0.
 */
public final class CanonOps implements VendorOps {
    public static final int GET_STORAGE_IDS = 0x9101, DELETE = 0x9105, GET_PARTIAL_OBJECT = 0x9107,
            GET_OBJECT_INFO_EX = 0x9109, SET_REMOTE_MODE = 0x9114, SET_EVENT_MODE = 0x9115, GET_EVENT = 0x9116,
            TRANSFER_COMPLETE = 0x9117, KEEP_DEVICE_ON = 0x911D, GET_THUMB = 0x900A;
    public static final int OBJECT_ADDED = 0xC181;

    private final List<byte[]> records = new ArrayList<>();
    public int remoteMode = 0, eventMode = 0;

    @Override
    public int[] operations() {
        return new int[]{GET_THUMB, GET_STORAGE_IDS, DELETE, GET_PARTIAL_OBJECT, GET_OBJECT_INFO_EX,
                SET_REMOTE_MODE, SET_EVENT_MODE, GET_EVENT, TRANSFER_COMPLETE, KEEP_DEVICE_ON};
    }

    @Override
    public synchronized void photoTaken(SimCamera camera, SimCamera.Obj o) {
        byte[] b = new PtpData().u32(0).u32(OBJECT_ADDED).u32(o.handle).u32(o.storage).u16(o.format).u16(0)
                .u32(0).u32(0).u32(o.bytes.length).u32(o.parent).u32(0).ascii(o.name, 0).toBytes();
        b[0] = (byte) b.length;
        b[1] = (byte) (b.length >> 8);
        records.add(b);
    }

    @Override
    public synchronized SimCamera.Reply answer(SimCamera cam, int op, int[] p, byte[] dataOut) {
        SimCamera.Obj o = p.length > 0 ? cam.objects.get(p[0]) : null;
        switch (op) {
            case SET_REMOTE_MODE:
                remoteMode = p.length > 0 ? p[0] : 0;
                return new SimCamera.Reply(SimCamera.OK, null);
            case SET_EVENT_MODE:
                eventMode = p.length > 0 ? p[0] : 0;
                return new SimCamera.Reply(SimCamera.OK, null);
            case GET_EVENT: {
                PtpData d = new PtpData();
                for (byte[] r : records) d.bytes(r);
                records.clear();
                return new SimCamera.Reply(SimCamera.OK, d.u32(8).u32(0).toBytes());
            }
            case KEEP_DEVICE_ON:
                return new SimCamera.Reply(SimCamera.OK, null);
            case GET_STORAGE_IDS:
                return cam.answerStandard(0x1004, p);
            case GET_PARTIAL_OBJECT:
                if (o == null) return new SimCamera.Reply(SimCamera.INVALID_HANDLE, null);
                return new SimCamera.Reply(SimCamera.OK, SimCamera.slice(o, p[1], p[2]));
            case TRANSFER_COMPLETE:
                return new SimCamera.Reply(o == null ? SimCamera.INVALID_HANDLE : SimCamera.OK, null);
            case GET_THUMB:
                return cam.answerStandard(0x100A, p);
            case DELETE:
                return cam.delete(o);
            case GET_OBJECT_INFO_EX: {
                // Storage, parent (0 or -1: the root), max size. Entries of 56 bytes: size, handle @4,
                // storage @8, format @12, parent @16, size @24, 8.3 name @36 (13 bytes), time @52.
                if (!cam.storages.contains(p[0])) return new SimCamera.Reply(SimCamera.INVALID_STORAGE, null);
                List<SimCamera.Obj> list = cam.children(p[0], p[1] == 0 ? -1 : p[1]);
                PtpData d = new PtpData().u32(list.size());
                for (SimCamera.Obj c : list) {
                    d.u32(56).u32(c.handle).u32(c.storage).u16(c.format).u16(0).u32(c.parent).u32(0)
                            .u32(c.bytes.length).u32(0).u32(0).ascii(c.name, 13).u8(0).u16(0).u32(c.captured);
                }
                return new SimCamera.Reply(SimCamera.OK, d.toBytes());
            }
            default:
                return null;
        }
    }
}
