// Stand-in for the camera-preview "group supported" resolution (outside library, not served): a is the group.
package I;

public class b_2 extends f_2 {
    public final G.c a;

    public b_2(G.c group) {
        this.a = group;
    }
}
