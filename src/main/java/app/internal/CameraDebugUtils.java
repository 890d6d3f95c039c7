/*
 * Formats a map of camera settings as indented text sorted by name, and launches a coroutine block
 * undispatched. appendEntries turns each key into a display name, renders object arrays through
 * joinToString, and collects name and value Strings as Pairs. It then sorts the Pairs with
 * KeyNameComparator before appending them. startUndispatched launches a StartUndispatchedBlock in
 * the given scope, so the block runs in the caller's thread until its first suspension.
 */
package app.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CameraDebugUtils {
    public static void appendEntries(StringBuilder sb, String title, Map map) {
        // An empty map gives the single line "title: (None)". Otherwise the output is a title line
        // followed by one line per entry.
        if (map.isEmpty()) {
            sb.append(title.concat(": (None)\n"));
            return;
        }
        sb.append(title.concat("\n"));
        ArrayList entries = new ArrayList(map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Object key = entry.getKey();
            String name = String.valueOf(key);
            // Keys of the three camera2 key classes are shown by getName(). Any other key, null
            // included, goes through String.valueOf.
            if (key instanceof CameraCharacteristics.Key) {
                name = ((CameraCharacteristics.Key) key).getName();
            } else if (key instanceof CaptureRequest.Key) {
                name = ((CaptureRequest.Key) key).getName();
            } else if (key instanceof CaptureResult.Key) {
                name = ((CaptureResult.Key) key).getName();
            }
            Object value = entry.getValue();
            // Only object arrays are joined, as "[a, b]" with no length limit (-1), and each
            // element passes through CallbackDispatcher(0). Primitive arrays such as int[] fall
            // through to String.valueOf.
            if (value instanceof Object[]) {
                value = ArraysKt.joinToString((Object[]) value, ", ", "[", "]", -1, "...", (Function1) new CallbackDispatcher(0));
            }
            entries.add(new Pair(name, String.valueOf(value)));
        }
        // The sort runs on the converted names, so entries are ordered by display name rather than
        // by key object.
        for (Pair pair : (List<Pair>) CollectionsKt.sortedWith(entries, new KeyNameComparator())) {
            String key = (String) pair.getFirst();
            String value = (String) pair.getSecond();
            // Names are padded with spaces to 50 characters and longer names are not cut. A
            // 24-character name gets 26 spaces, then one more space before its value.
            sb.append("  " + StringsKt.padEnd(key, 50, ' ') + " " + value + "\n");
        }
    }

    public static final void startUndispatched(TaggedDelegate taggedDelegate, CoroutineScope scope, final Function2 block) {
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.UNDISPATCHED, new StartUndispatchedBlock(taggedDelegate, block, null));
    }
}
