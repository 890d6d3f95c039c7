// Stand-in for the futures library's asynchronous function (outside library, not served): gives the future for an input.
package app.internal;

public interface FutureFunction {
    Object call(Object input);
}
