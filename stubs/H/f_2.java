// Stand-in for the camera-preview video-stabilization feature (outside library, not served): a is its mode.
package H;

public class f_2 extends F.a_2 {
    public final M.b_2 a;

    public f_2(M.b_2 mode) {
        this.a = mode;
    }

    @Override
    public b_2 a() {
        return b_2.VIDEO_STABILIZATION;
    }
}
