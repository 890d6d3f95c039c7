/*
 * Carries an error code, message and details for one ChannelResult and, when run, passes all three
 * to its error method. Being a Runnable, it can be posted to a handler so that the error is
 * reported on that handler's thread.
 */
package camera.ptp;

import app.messaging.ChannelResult;

public final class CallbackDispatchTask implements Runnable {
    public final int kind;
    public final ChannelResult callback;
    public final String code;
    public final String message;
    public final Object details;

    public CallbackDispatchTask(ChannelResult resultCallback, String str, String str2, Object obj, int i) {
        this.kind = i;
        this.callback = resultCallback;
        this.code = str;
        this.message = str2;
        this.details = obj;
    }

    @Override
    public final void run() {
        // Both kinds call error with the same three values, so kind does not change what is
        // reported.
        switch (this.kind) {
            case 0: {
                String str = this.message;
                Object obj = this.details;
                this.callback.error(this.code, str, obj);
                return;
            }
            default: {
                String str = this.message;
                Object obj = this.details;
                this.callback.error(this.code, str, obj);
                return;
            }
        }
    }
}
