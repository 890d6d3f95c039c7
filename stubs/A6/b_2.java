// Stand-in for the UI host's mouse-cursor plug-in (Flutter engine, not served): t is its view, v_3 the cursor names.
package A6;

import java.util.Map;

public class b_2 {
    public static Map v_3;
    public final B5.b_2 t;

    public b_2(B5.b_2 view) {
        this.t = view;
    }
}
