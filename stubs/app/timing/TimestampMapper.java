// Stand-in for the media library's timestamp mapping (outside library, not served): maps a time in microseconds to another.
package app.timing;

public interface TimestampMapper {
    long map(long timeUs);
}
