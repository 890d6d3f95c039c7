// Stand-in for the camera-preview feature-group resolution result (outside library, not served).
package I;

public abstract class f_2 {
}
