// Stand-in for a constant of the media library (outside library, not served).
package n3;

public class e_2 {
    public static final Object a = new Object();
}
