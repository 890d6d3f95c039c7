// Stand-in for the UI host's basic message channel (Flutter engine, not served): send hands a message to the handler.
package host;

public class BasicMessageChannel {
    private final Messenger messenger;
    private final String name;

    public BasicMessageChannel(Messenger messenger, String name, MessageCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(Object message, Messenger.Reply reply) {
        messenger.send(name, message, reply);
    }
}
