// Stand-in for the image-loading library's byte reader (outside library, not served).
package app.images;

public interface ByteReader {
    short getUInt8() throws EndOfFileException;

    int getUInt16() throws EndOfFileException;

    int read(int byteCount, byte[] buffer) throws EndOfFileException;

    long skip(long total);
}
