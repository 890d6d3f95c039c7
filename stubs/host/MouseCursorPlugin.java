// Stand-in for the UI host's mouse-cursor plug-in (Flutter engine, not served): view is its view, systemCursorTypes maps cursor names to pointer icon types.
package host;

import java.util.Map;

public class MouseCursorPlugin {
    public static Map<String, Integer> systemCursorTypes;
    public final MouseCursorViewDelegate view;

    public MouseCursorPlugin(MouseCursorViewDelegate view) {
        this.view = view;
    }
}
