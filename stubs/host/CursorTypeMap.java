// Stand-in for the UI host's cursor-name map (Flutter engine, not served).
package host;

import java.util.HashMap;

public class CursorTypeMap extends HashMap<String, Integer> {
    public CursorTypeMap(int initialCapacity) {
        super(initialCapacity);
    }
}
