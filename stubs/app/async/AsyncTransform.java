// Stand-in for the futures library's asynchronous transform (outside library, not served): turns an input into a future.
package app.async;

import app.futures.FutureResult;

public interface AsyncTransform {
    FutureResult apply(Object input);
}
