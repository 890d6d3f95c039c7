// Stand-in for the camera-preview plug-in's error reporter (outside library, not served).
package E5;

import android.util.Log;

public class z0_2 {
    public static void a(String where, Throwable error) {
        Log.e("CameraPreview", where, error);
    }
}
