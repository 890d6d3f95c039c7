// Stand-in for the UI host's view (Flutter engine, not served).
package p5;

import android.content.Context;
import android.view.View;

public class o_2 extends View implements B5.b_2 {
    public o_2(Context context) {
        super(context);
    }
}
