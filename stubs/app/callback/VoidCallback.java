// Stand-in for a bundled library's callback that answers nothing (outside library, not served).
package app.callback;

public interface VoidCallback {
    Object call(Object input);
}
