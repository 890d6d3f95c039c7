// Stand-in for an image-loading object built from seven parts (outside library, not served): a holds them.
package B2;

public class w_2 {
    public final Object[] a;

    public w_2(E2.e_2 p1, E2.e_2 p2, E2.e_2 p3, E2.e_2 p4, t_2 p5, t_2 p6, e_2 p7) {
        this.a = new Object[] {p1, p2, p3, p4, p5, p6, p7};
    }
}
