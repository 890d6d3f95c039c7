// Stand-in for the UI host's basic message channel (Flutter engine, not served): b sends a message to the handler.
package z5;

public class n {
    private final Messenger messenger;
    private final String name;

    public n(Messenger messenger, String name, l_2 codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(Object message, Messenger.Reply reply) {
        messenger.send(name, message, reply);
    }
}
