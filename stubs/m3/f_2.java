// Stand-in for the media library's sort order (outside library, not served): column a, ascending b.
package m3;

public class f_2 {
    public String a;
    public boolean b;
}
