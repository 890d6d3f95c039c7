// Stand-in for a camera-preview use case (outside library, not served): i is its name.
package E;

public class U0_2 {
    public Object i;
}
