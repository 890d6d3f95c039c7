package camera.ptp;

/** The connected camera keeps its card to itself in its current USB mode; the message tells the user what to do. */
public final class CardUnavailableException extends IllegalStateException {
    public CardUnavailableException(String message) {
        super(message);
    }
}
