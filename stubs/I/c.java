// Stand-in for the camera-preview "no supported group" resolution (outside library, not served).
package I;

public class c extends f_2 {
    public static final c a = new c();
}
