// Stand-in for a bundled library's one-argument function (outside library, not served).
package app.functions;

public interface UnaryOperation {
    Object invoke(Object value);
}
