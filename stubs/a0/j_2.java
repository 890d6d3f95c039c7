// Stand-in for a constant of a bundled library (outside library, not served).
package a0;

public class j_2 {
    public static final Object b = new Object();
}
