package camera.ptp;

/** One PTP transaction's outcome: the response code and params, and the data phase's bytes (null without one). */
public final class PtpResponse {
    public final int code;
    public final int[] params;
    public final byte[] data;

    public PtpResponse(int code, int[] params, byte[] data) {
        this.code = code;
        this.params = params;
        this.data = data;
    }
}
