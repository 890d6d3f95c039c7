package camera.ptp;

import app.messaging.ChannelResult;
import kotlin.Result.Failure;

/**
 * Replies with a caught result: a value as success, a CardUnavailableException as
 * "card_unavailable" and any other failure as "list_fail", each with the error's message.
 */
public final class ResultPost implements Runnable {
    public final int kind;
    public final Object result;
    public final ChannelResult callback;

    public ResultPost(int kind, Object result, ChannelResult callback) {
        this.kind = kind;
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (!(result instanceof Failure)) {
            callback.success(result);
            return;
        }
        Throwable error = ((Failure) result).exception;
        callback.error(error instanceof CardUnavailableException ? "card_unavailable" : "list_fail", error.getMessage(), null);
    }
}
