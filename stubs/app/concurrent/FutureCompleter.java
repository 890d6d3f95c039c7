// Stand-in for the futures library's completer (outside library, not served): sets the future it belongs to; cancellationFuture completes when that future is cancelled.
package app.concurrent;

import app.futures.FutureResult;

public class FutureCompleter {
    public final FutureResult future = new FutureResult();
    public final FutureResult cancellationFuture = new FutureResult();

    public void set(Object value) {
        future.set(value);
    }
}
