package app.runners;

import android.hardware.usb.UsbDevice;

import app.capture.StreamUpdateSource;
import app.messaging.ChannelResult;
import app.video.StreamObserver;
import camera.ptp.CameraSession;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 14 opens the camera (first, the session; second, the reply; third, the device) on the
 * thread that runs it. Kind 13 cancels a stream update (first, the shared flag; second, the video
 * capture; third, its observer): marks it cancelled and stops observing.
 */
public final class CompositeRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public CompositeRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 13:
                ((AtomicBoolean) first).set(true);
                ((StreamUpdateSource) second).source.removeObserver((StreamObserver) third);
                return;
            case 14:
            default:
                try {
                    ((CameraSession) first).connectDevice((UsbDevice) third, (ChannelResult) second);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
        }
    }
}
