// Stand-in for the camera-preview plug-in's result callback (outside library, not served): a receives the result.
package E5;

public interface a0_2 {
    void a(I0_2 result);
}
