// Stand-in for the image-loading library's parts holder (outside library, not served).
package A0;

public class d_2 {
    public final Object u_3;
    public final Object v;

    public d_2(Object u_3, Object v) {
        this.u_3 = u_3;
        this.v = v;
    }
}
