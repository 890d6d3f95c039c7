// Stand-in for a future-callback interface of a bundled library (outside library, not served): c on success, p on failure.
package W2;

public interface a_2 {
    void c(Object result);

    void p(Throwable error);
}
