// Stand-in for the UI host's messenger (Flutter engine, not served): delivers a message on a channel and takes the reply.
package z5;

public interface Messenger {
    void send(String channel, Object message, Reply reply);

    interface Reply {
        void reply(Object answer);
    }
}
