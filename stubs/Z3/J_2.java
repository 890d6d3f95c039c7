// Stand-in for the camera-preview library's logger (outside library, not served).
package Z3;

import android.util.Log;

public class J_2 {
    public static boolean e(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    // Debug message, written when the tag is loggable at debug level.
    public static void a(String tag, String message) {
        String truncated = j(tag);
        if (h(Log.DEBUG, truncated)) {
            Log.d(truncated, message);
        }
    }

    // Log tags are limited to 23 characters.
    public static String j(String tag) {
        return tag.length() <= 23 ? tag : tag.substring(0, 23);
    }

    public static boolean h(int level, String tag) {
        return Log.isLoggable(tag, level);
    }
}
