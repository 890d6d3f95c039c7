// Stand-in for the UI host's cursor-name map (Flutter engine, not served).
package B5;

import java.util.HashMap;

public class a_2 extends HashMap<String, Integer> {
    public a_2(int initialCapacity) {
        super(initialCapacity);
    }
}
