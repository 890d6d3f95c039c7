// Part of the simulated USB PTP camera (a device, not rebuilt): writes PTP datasets (little-endian integers, PTP strings and arrays).
package sim;

import java.io.ByteArrayOutputStream;

public final class PtpData {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public PtpData u8(int v) {
        out.write(v);
        return this;
    }

    public PtpData u16(int v) {
        return u8(v & 0xFF).u8((v >> 8) & 0xFF);
    }

    public PtpData u32(long v) {
        return u16((int) v).u16((int) (v >> 16));
    }

    /** A PTP string: a count of UTF-16 units including the terminating NUL, then the units; "" is one zero byte. */
    public PtpData str(String s) {
        if (s == null || s.isEmpty()) return u8(0);
        u8(s.length() + 1);
        for (int i = 0; i < s.length(); i++) u16(s.charAt(i));
        return u16(0);
    }

    /** NUL-terminated 8-bit text, as Canon's event records and listings carry names. */
    public PtpData ascii(String s, int fieldSize) {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int n = fieldSize > 0 ? Math.min(b.length, fieldSize - 1) : b.length;
        out.write(b, 0, n);
        for (int i = n; i < Math.max(fieldSize, n + 1); i++) u8(0);
        return this;
    }

    public PtpData u16s(int... values) {
        u32(values.length);
        for (int v : values) u16(v);
        return this;
    }

    public PtpData u32s(int... values) {
        u32(values.length);
        for (int v : values) u32(v);
        return this;
    }

    public PtpData bytes(byte[] b) {
        out.write(b, 0, b.length);
        return this;
    }

    public int size() {
        return out.size();
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }
}
