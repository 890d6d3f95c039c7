package camera.ptp;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** The still-image interface found on a device with its bulk pipes and, if any, its interrupt pipe. */
public final class PtpInterfaceEndpoints {
    public final UsbInterface usbInterface;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;
    public final UsbEndpoint eventEndpoint;

    public PtpInterfaceEndpoints(UsbInterface usbInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, UsbEndpoint eventEndpoint) {
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.eventEndpoint = eventEndpoint;
    }
}
