package app.permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.messaging.ChannelResult;
import app.runners.CompositeRunnable;
import camera.ptp.CameraSession;

/**
 * Waits for the answer to one USB permission request. It unregisters itself on the first answer;
 * granted, it connects the device on "ptp-open"; denied, it replies with an error.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final CameraSession session;
    public final UsbDevice device;
    public final ChannelResult result;

    public UsbPermissionReceiver(CameraSession session, UsbDevice device, ChannelResult result) {
        this.session = session;
        this.device = device;
        this.result = result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            session.context.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
        }
        if (session.pendingTask == this) {
            session.pendingTask = null;
        }
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            Thread open = new Thread(new CompositeRunnable(session, result, device, 14));
            open.setName("ptp-open");
            open.start();
        } else {
            result.error("permission_denied", "没有拿到 USB 权限 —— 连接时请在弹窗里点「允许」", null);
        }
    }
}
