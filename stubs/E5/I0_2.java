// Stand-in for the camera-preview plug-in's call result (outside library, not served): d = failed, c = its error, value on success.
package E5;

public class I0_2 {
    public boolean d;
    public Throwable c;
    public Object value;

    // Hands the callback a successful result.
    public static void b(Object value, a0_2 callback) {
        I0_2 result = new I0_2();
        result.value = value;
        callback.a(result);
    }

    // Hands the callback a failed result.
    public static void a(Throwable error, a0_2 callback) {
        I0_2 result = new I0_2();
        result.d = true;
        result.c = error;
        callback.a(result);
    }
}
