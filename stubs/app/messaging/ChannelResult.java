// Stand-in for the UI host's method-call reply (Flutter engine, not served): exactly one of its methods answers a call.
package app.messaging;

public interface ChannelResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
