// Stand-in for the media library's SEI caption reader (outside library, not served): writes the CEA-608/708 caption data of SEI messages to each output.
package app.text;

import app.extractor.TrackOutputs;
import app.util.ByteCursor;

public class SeiReader {
    // Reads each SEI message; a caption message (ITU-T T.35, United States, ATSC "GA94", type 3) has its cc_data written.
    public static void consume(long timeUs, ByteCursor buffer, TrackOutputs.Output[] outputs) {
        // The last byte is the trailing bits.
        while (buffer.bytesLeft() > 1) {
            int type = readValue(buffer);
            int size = readValue(buffer);
            int next = buffer.position + size;
            if (size > buffer.bytesLeft()) {
                next = buffer.limit;
            } else if (type == 4 && size >= 8) {
                int country = buffer.readUnsignedByte();
                int provider = buffer.readUnsignedByte() << 8 | buffer.readUnsignedByte();
                int user = 0;
                for (int i = 0; i < 4; i++) {
                    user = user << 8 | buffer.readUnsignedByte();
                }
                int dataType = buffer.readUnsignedByte();
                if (country == 0xB5 && provider == 0x31 && user == 0x47413934 && dataType == 3) {
                    consumeGrouped(timeUs, buffer, outputs);
                }
            }
            buffer.position = next;
        }
    }

    // The buffer is at cc_data: a flags byte with cc_count, em_data, then cc_count three-byte groups.
    public static void consumeGrouped(long timeUs, ByteCursor buffer, TrackOutputs.Output[] outputs) {
        int flags = buffer.readUnsignedByte();
        if ((flags & 0x40) == 0) {
            return;
        }
        buffer.readUnsignedByte();
        byte[] data = buffer.readBytes((flags & 0x1F) * 3);
        for (TrackOutputs.Output output : outputs) {
            output.sample(timeUs, data);
        }
    }

    // A value is the sum of its bytes up to the first one that is not 0xFF.
    private static int readValue(ByteCursor buffer) {
        int value = 0;
        int b;
        do {
            b = buffer.readUnsignedByte();
            value += b;
        } while (b == 0xFF);
        return value;
    }
}
