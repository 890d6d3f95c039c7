// Stand-in for the media library's parsable byte array (outside library, not served): bytes read from position up to limit.
package app.util;

import java.util.Arrays;

public class ByteCursor {
    public final byte[] data;
    public int position;
    public final int limit;

    public ByteCursor(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public byte[] readBytes(int length) {
        byte[] bytes = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return bytes;
    }
}
