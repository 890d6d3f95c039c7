// Stand-in for an image-loading model loader over a decoder (outside library, not served): b is the decoder.
package F2;

public class c implements app.images.ModelLoader {
    public final z_2 b;

    public c(int kind, z_2 decoder) {
        this.b = decoder;
    }
}
