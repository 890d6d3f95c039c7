// Stand-in for an image-loading component made from a context (outside library, not served).
package D2;

import android.content.Context;

public class e_2 {
    public e_2(Context context, int kind, boolean flag) {
    }
}
