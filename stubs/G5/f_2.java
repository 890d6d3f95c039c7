// Stand-in for the purchase plug-in's reply handler (outside library, not served): turns the answer into a U_2 for the reply.
package G5;

import java.util.List;

public class f_2 implements host.Messenger.Reply {
    private final E5.H0_2 reply;
    private final String channelName;

    public f_2(E5.H0_2 reply, String channelName, int kind) {
        this.reply = reply;
        this.channelName = channelName;
    }

    // A list answer is a success unless it holds an error code and message; anything else means nobody listened.
    @Override
    public void reply(Object answer) {
        U_2 result = new U_2();
        if (answer instanceof List) {
            List list = (List) answer;
            if (list.size() > 1) {
                result.c = list.get(0) + ": " + list.get(1);
            }
        } else {
            result.c = "Unable to establish connection on channel: '" + channelName + "'.";
        }
        reply.invoke(result);
    }
}
