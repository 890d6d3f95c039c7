// Stand-in for the camera-preview library's logger (outside library, not served).
package Z3;

import android.util.Log;

public class J_2 {
    public static boolean e(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }
}
