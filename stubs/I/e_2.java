// Stand-in for the camera-preview "use case missing" result (outside library, not served): a the needed use cases, b the feature.
package I;

public class e_2 {
    public final String a;
    public final F.a_2 b;

    public e_2(String requiredUseCase, F.a_2 feature) {
        this.a = requiredUseCase;
        this.b = feature;
    }
}
