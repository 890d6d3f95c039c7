// Stand-in for the futures library's resolver (outside library, not served): attaches a completer and returns a label for the future.
package app.concurrent;

public interface FutureResolver {
    Object describe(FutureCompleter completer);
}
