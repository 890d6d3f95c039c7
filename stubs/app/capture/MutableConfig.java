// Stand-in for the camera-preview library's mutable capture configuration (outside library, not served): its options by key.
package app.capture;

import java.util.HashMap;
import java.util.Map;

public class MutableConfig {
    public final Map<String, Object> options = new HashMap<>();
}
