// Stand-in for an image-loading model loader over a factory (outside library, not served): a is the factory.
package G2;

public class a_2 implements app.images.ModelLoader {
    public final Object a;

    public a_2(Object factory) {
        this.a = factory;
    }
}
