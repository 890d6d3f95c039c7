// Stand-in for the camera-preview session configuration (outside library, not served): g_2 the required features, e the use cases.
package E;

import java.util.List;
import java.util.Set;

public class s0_2 {
    public final Object g_2;
    public final Object e;

    public s0_2(Set requiredFeatures, List useCases) {
        this.g_2 = requiredFeatures;
        this.e = useCases;
    }
}
