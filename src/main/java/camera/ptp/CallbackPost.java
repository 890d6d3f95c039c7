/*
 * Runnable that, when run, sends one fixed reply to a ChannelResult: success with null, an error
 * with code "no_sony", or notImplemented, chosen by kind.
 */
package camera.ptp;

import app.messaging.ChannelResult;

public final class CallbackPost implements Runnable {
    public final ChannelResult target;

    public final int kind;

    public CallbackPost(final ChannelResult callback, final int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public final void run() {
        // Kind 0 succeeds and 1 reports the shutter error. Kind 2 and any other value reach
        // notImplemented, so unknown kinds never throw.
        switch (this.kind) {
            case 0:
                this.target.success(null);
                break;
            case 1:
                this.target.error("no_sony", "只有索尼相机支持 App 触发快门", null);
                break;
            case 2:
                this.target.notImplemented();
                break;
            default:
                this.target.notImplemented();
                break;
        }
    }
}
