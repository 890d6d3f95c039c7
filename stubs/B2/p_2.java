// Stand-in for an image-loading object built from two parts (outside library, not served): a holds them.
package B2;

public class p_2 {
    public final Object[] a;

    public p_2(s_2 first, e_2 second) {
        this.a = new Object[] {first, second};
    }
}
