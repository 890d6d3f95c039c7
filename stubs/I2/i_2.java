// Stand-in for the image-loading library's byte reader (outside library, not served).
package I2;

public interface i_2 {
    short a() throws h_2;

    int d() throws h_2;

    int f(int byteCount, byte[] buffer) throws h_2;

    long skip(long total);
}
