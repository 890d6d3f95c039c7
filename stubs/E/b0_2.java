// Stand-in for a closeable camera-preview resource (outside library, not served).
package E;

public interface b0_2 extends AutoCloseable {
    @Override
    void close();
}
