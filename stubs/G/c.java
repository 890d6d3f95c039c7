// Stand-in for the camera-preview feature group (outside library, not served): a holds its features.
package G;

import java.util.Set;

public class c {
    public final Set a;

    public c(Set features) {
        this.a = features;
    }
}
