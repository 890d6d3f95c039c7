/*
 * Holds one container's type, code, payload bytes and int parameters. Equality, hashing and text
 * are based on array contents rather than array identity.
 */
package camera.ptp;

import java.util.Arrays;

public final class PtpContainer {
    public final int type;
    public final int code;
    public final byte[] payload;
    public final int[] params;

    /**
     * The arrays are stored without copying, so changing them later changes equals and hashCode; a
     * container used as a map key must keep them unchanged.
     */
    public PtpContainer(int type, int code, byte[] payload, int[] params) {
        this.type = type;
        this.code = code;
        this.payload = payload;
        this.params = params;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PtpContainer)) {
            return false;
        }
        PtpContainer other = (PtpContainer) obj;
        if (this.type != other.type) {
            return false;
        }
        if (this.code != other.code) {
            return false;
        }
        if (!Arrays.equals(this.payload, other.payload)) {
            return false;
        }
        if (!Arrays.equals(this.params, other.params)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Integer.hashCode(this.type) * 31;
        int a = (hashCode + Integer.hashCode(this.code)) * 31;
        byte[] bArr = this.payload;
        // A null payload hashes as 0, and Arrays.hashCode also gives 0 for a null params. Example:
        // type 1, code 2, null payload and empty params give ((31 + 2) * 31 + 0) * 31 + 1 = 31714.
        int hashCode2 = (a + (bArr == null ? 0 : Arrays.hashCode(bArr))) * 31;
        return Arrays.hashCode(this.params) + hashCode2;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Container(type=" + this.type + ", code=" + this.code + ", payload=");
        builder.append(Arrays.toString(this.payload));
        builder.append(", params=");
        builder.append(Arrays.toString(this.params));
        builder.append(")");
        return builder.toString();
    }
}
