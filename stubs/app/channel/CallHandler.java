// Stand-in for the UI host's method-call handler (Flutter engine, not served).
package app.channel;

import app.calls.ChannelCall;
import app.messaging.ChannelResult;

public interface CallHandler {
    void onCall(ChannelResult result, ChannelCall call);
}
