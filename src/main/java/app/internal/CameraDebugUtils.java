package app.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CameraDebugUtils {
    /**
     * Writes "title: (None)" for an empty map. Otherwise it writes one indented line per entry.
     */
    public static void appendEntries(StringBuilder sb, String title, Map map) {
        if (map.isEmpty()) {
            sb.append(title.concat(": (None)\n"));
            return;
        }
        sb.append(title.concat("\n"));
        ArrayList entries = new ArrayList(map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Object key = entry.getKey();
            String name = String.valueOf(key);
            // Camera2 keys print their getName value. Any other key uses String.valueOf.
            if (key instanceof CameraCharacteristics.Key) {
                name = ((CameraCharacteristics.Key) key).getName();
            } else if (key instanceof CaptureRequest.Key) {
                name = ((CaptureRequest.Key) key).getName();
            } else if (key instanceof CaptureResult.Key) {
                name = ((CaptureResult.Key) key).getName();
            }
            Object value = entry.getValue();
            // Arrays are formatted element by element, because String.valueOf on an array would
            // show only its identity.
            if (value instanceof Object[]) {
                value = O5.k_2.q((Object[]) value, new CallbackDispatcher(0), 25);
            }
            entries.add(new N5.f_2(name, String.valueOf(value)));
        }
        // Sorted by key name, so the output order does not depend on the map's iteration order.
        for (N5.f_2 pair : (List<N5.f_2>) O5.l_2.F(new KeyNameComparator(), entries)) {
            String key = (String) pair.g_2;
            String value = (String) pair.t;
            sb.append("  " + l6.g.s(50, key) + " " + value + "\n");
        }
    }

    public static final void startUndispatched(TaggedDelegate taggedDelegate, t6.d_2 scope, final b6.p_2 block) {
        // UNDISPATCHED runs the block in the calling thread until its first suspension.
        o6.C_2.s(scope, o6.B_2.UNDISPATCHED, new StartUndispatchedBlock(taggedDelegate, block, null), 1);
    }
}
