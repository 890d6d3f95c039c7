// Stand-in for a bundled library's list entry (outside library, not served): b flags it to be kept.
package y;

public class c0_2 {
    public final boolean b;

    public c0_2(boolean flagged) {
        this.b = flagged;
    }
}
