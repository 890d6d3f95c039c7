// Stand-in for the UI host's message codec (Flutter engine, not served): in-process messages pass unchanged.
package host;

public class MessageCodec {
}
