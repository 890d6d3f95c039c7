// Stand-in for the UI host's activity entry points (Flutter engine, not served): the plug-in gets the activity binding and loses it.
package host;

public interface ActivityAware {
    void onAttachedToActivity(ActivityBinding binding);

    void onDetachedFromActivity();
}
