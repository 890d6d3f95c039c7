// Stand-in for a future-callback interface of a bundled library (outside library, not served): onSuccess on success, onFailure on failure.
package app.futures;

public interface FutureCallback {
    void onSuccess(Object result);

    void onFailure(Throwable error);
}
