// Stand-in for the UI host's mouse-cursor view delegate (Flutter engine, not served).
package B5;

import android.view.PointerIcon;

public interface b_2 {
    void setPointerIcon(PointerIcon icon);
}
