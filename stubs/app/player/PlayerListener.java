// Stand-in for the media player's listener (outside library, not served): told of metadata, events and the item list.
package app.player;

import java.util.List;

public interface PlayerListener {
    void onMetadata(Object metadata);

    void onEvent(PlayerEvent event);

    void onItems(List<?> items);
}
