/*
 * Adapts a CameraSession to the MessageForwarder interface, so PtpCamera2 can write its progress
 * lines into the session's log. The kind value is stored, but every branch of log, including
 * default, passes the text unchanged to logMessage, so all kinds behave alike.
 */
package camera.ptp;

public final class LogSink implements MessageForwarder {
    public final CameraSession target;

    /**
     * Selects a branch in log; any int is accepted because default covers values outside 0 to 12.
     */
    public final int messageKind;

    public LogSink(final CameraSession session, final int kind) {
        this.messageKind = kind;
        this.target = session;
    }

    /**
     * PtpCamera2 calls this from connect, pollEvent and downloadObject with text that is already
     * formatted; no branch checks m for null.
     */
    @Override
    public final void log(String m) {
        int i = messageKind;
        String m2 = (String) m;
        switch (i) {
            case 0:
                target.logMessage(m2);
                break;
            case 1:
                target.logMessage(m2);
                break;
            case 2:
                target.logMessage(m2);
                break;
            case 3:
                target.logMessage(m2);
                break;
            case 4:
                target.logMessage(m2);
                break;
            case 5:
                target.logMessage(m2);
                break;
            case 6:
                target.logMessage(m2);
                break;
            case 7:
                target.logMessage(m2);
                break;
            case 8:
                target.logMessage(m2);
                break;
            case 9:
                target.logMessage(m2);
                break;
            case 10:
                target.logMessage(m2);
                break;
            case 11:
                target.logMessage(m2);
                break;
            case 12:
                target.logMessage(m2);
                break;
            default:
                target.logMessage(m2);
                break;
        }
    }
}
