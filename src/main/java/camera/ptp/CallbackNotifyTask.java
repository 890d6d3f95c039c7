/*
 * Delivers one value to a ChannelResult's success method when run; kind decides whether a failure
 * inside that call propagates.
 */
package camera.ptp;

import app.messaging.ChannelResult;

public final class CallbackNotifyTask implements Runnable {
    public final int kind;
    public final ChannelResult callback;
    public final Object value;

    public CallbackNotifyTask(ChannelResult resultCallback, Object obj, int i) {
        this.kind = i;
        this.callback = resultCallback;
        this.value = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.success(this.value);
                return;
            // Any kind other than 0, such as the 1 and 29 used elsewhere here, drops an
            // IllegalStateException thrown by success instead of letting it escape run.
            default: {
                ChannelResult resultCallback = this.callback;
                Object obj = this.value;
                try {
                    resultCallback.success(obj);
                } catch (IllegalStateException unused) {
                }
                return;
            }
        }
    }
}
