package camera.ptp;

import channel.ResultCallback;

/**
 * Hands value to callback.done. Kind 0 lets an IllegalStateException from done propagate, and any
 * other kind ignores it.
 */
public final class CallbackNotifyTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final Object value;

    public CallbackNotifyTask(ResultCallback resultCallback, Object obj, int i) {
        this.kind = i;
        this.callback = resultCallback;
        this.value = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.done(this.value);
                return;
            default: {
                ResultCallback resultCallback = this.callback;
                Object obj = this.value;
                try {
                    resultCallback.done(obj);
                } catch (IllegalStateException unused) {
                }
                return;
            }
        }
    }
}
