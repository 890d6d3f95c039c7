// Stand-in for the billing library's result (outside library, not served): a the response code, b the debug message.
package v2;

public class e_2 {
    public final int a;
    public final String b;

    public e_2(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }
}
