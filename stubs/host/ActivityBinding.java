// Stand-in for the UI host's activity binding (Flutter engine, not served): the activity and its new-intent listeners.
package host;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityBinding {
    private final Activity activity;
    private final List<NewIntentListener> listeners = new CopyOnWriteArrayList<>();

    public ActivityBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addOnNewIntentListener(NewIntentListener listener) {
        listeners.add(listener);
    }

    public void removeOnNewIntentListener(NewIntentListener listener) {
        listeners.remove(listener);
    }

    // Called by the host when the activity gets a new intent.
    public void onNewIntent(Intent intent) {
        for (NewIntentListener listener : listeners) {
            listener.onNewIntent(intent);
        }
    }

    public interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
