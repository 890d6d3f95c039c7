// Stand-in for the camera-preview feature-group check (outside library, not served): asks the camera about the whole group.
package Z3;

public class s4_2 {
    public static void a(K.G_2 cameraInfo, E.s0_2 config, G.c group) throws Q.d_2 {
        cameraInfo.b(config, group);
    }
}
