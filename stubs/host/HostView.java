// Stand-in for the UI host's view (Flutter engine, not served).
package host;

import android.content.Context;
import android.view.View;

public class HostView extends View implements MouseCursorViewDelegate {
    public HostView(Context context) {
        super(context);
    }
}
