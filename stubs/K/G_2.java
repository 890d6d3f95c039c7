// Stand-in for the camera-preview camera information (outside library, not served): what the camera supports.
package K;

public interface G_2 {
    // Whether the camera supports the feature on its own.
    boolean a(F.a_2 feature);

    // Throws when the camera cannot run the group's features together in the configuration.
    void b(E.s0_2 config, G.c group) throws Q.d_2;
}
