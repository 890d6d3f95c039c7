// Stand-in for the UI host's messenger (Flutter engine, not served): delivers a message on a channel and takes the reply.
package host;

public interface Messenger {
    void send(String channel, Object message, Reply reply);

    // The plug-in side: handler receives what the host sends on channel; null removes it.
    default void setMessageHandler(String channel, MessageHandler handler) {
        throw new UnsupportedOperationException("this messenger only sends");
    }

    interface Reply {
        void reply(Object answer);
    }

    interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }
}
