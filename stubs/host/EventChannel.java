// Stand-in for the UI host's event channel (Flutter engine, not served): "listen" hands the stream handler a sink whose events go to the host, "cancel" ends it.
package host;

public class EventChannel {
    private final Messenger messenger;
    private final String name;

    public EventChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            if ("listen".equals(message)) {
                handler.onListen(event -> messenger.send(name, event, null));
            } else if ("cancel".equals(message)) {
                handler.onCancel();
            }
            reply.reply(null);
        });
    }
}
