// Stand-in for the purchase plug-in's callback API (outside library, not served): a its messenger, b its codec.
package G5;

import kotlin.Lazy;
import kotlin.LazyKt;

public class g {
    public static final Lazy b = LazyKt.lazy(() -> new host.MessageCodec());
    public final host.Messenger a;

    public g(host.Messenger messenger) {
        this.a = messenger;
    }
}
