// Stand-in for the UI host's method channel (Flutter engine, not served): hands each call to the handler; the reply is [value], [code, message, details], or null for not implemented.
package host;

import java.util.Arrays;

import app.calls.ChannelCall;
import app.channel.CallHandler;
import app.messaging.ChannelResult;

public class MethodChannel {
    private final Messenger messenger;
    private final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(CallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> handler.onCall(new ChannelResult() {
            @Override
            public void success(Object result) {
                reply.reply(Arrays.asList(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.reply(null);
            }
        }, (ChannelCall) message));
    }
}
