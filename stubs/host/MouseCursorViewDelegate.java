// Stand-in for the UI host's mouse-cursor view delegate (Flutter engine, not served).
package host;

import android.view.PointerIcon;

public interface MouseCursorViewDelegate {
    void setPointerIcon(PointerIcon icon);
}
