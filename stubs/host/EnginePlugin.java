// Stand-in for the UI host's plug-in entry points (Flutter engine, not served): called when the engine takes the plug-in on and lets it go.
package host;

public interface EnginePlugin {
    void onAttachedToEngine(Engine engine);

    void onDetachedFromEngine(Engine engine);
}
