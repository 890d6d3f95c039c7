// Part of the simulated USB PTP camera (a device, not rebuilt): one vendor's own operations and events; one file per vendor.
package sim;

/** What a vendor adds to the standard PTP camera. One instance belongs to one SimCamera. */
public interface VendorOps {
    /** Vendor operation codes listed in GetDeviceInfo besides the standard ones. */
    int[] operations();

    /**
     * Answers an operation from the camera's state, or returns null to leave it to the standard
     * operations. Called for every operation of an open session (and GetDeviceInfo/OpenSession),
     * standard ones included, so a vendor may answer a standard code its own way. dataOut is the
     * host's data phase, or null.
     */
    SimCamera.Reply answer(SimCamera camera, int op, int[] params, byte[] dataOut);

    /** A photo was taken and added as obj: raise the event this vendor's host waits for. */
    void photoTaken(SimCamera camera, SimCamera.Obj obj);
}
