// Stand-in for the media player's load event details (outside library, not served).
package app.loading;

public class LoadEventDetails {
}
