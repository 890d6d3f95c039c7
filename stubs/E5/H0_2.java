// Stand-in for the purchase plug-in's reply wrapper (outside library, not served): hands the reply to the callback.
package E5;

import kotlin.jvm.functions.Function1;

public class H0_2 implements Function1<Object, Object> {
    private final Function1 callback;

    public H0_2(int kind, Function1 callback) {
        this.callback = callback;
    }

    @Override
    public Object invoke(Object result) {
        return callback.invoke(result);
    }
}
