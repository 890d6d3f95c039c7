// Stand-in for the camera-preview plug-in's call result (outside library, not served): d = failed, c = its error.
package E5;

public class I0_2 {
    public boolean d;
    public Throwable c;
}
