// Stand-in for the architecture library's function (outside library, not served): maps one value to another.
package app.arch;

public interface ValueFunction {
    Object applyValue(Object input);
}
