// Stand-in for a camera-preview feature (outside library, not served): a its type, b whether the camera supports it.
package F;

import E.s0_2;

public abstract class a_2 {
    public abstract H.b_2 a();

    public boolean b(s0_2 config, K.G_2 cameraInfo) {
        return cameraInfo.a(this);
    }
}
