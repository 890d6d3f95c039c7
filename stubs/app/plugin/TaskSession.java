// Stand-in for a bundled plug-in's task session (outside library, not served): errorSink takes a failed task's message.
package app.plugin;

public class TaskSession {
    public final ErrorSink errorSink;

    public TaskSession(ErrorSink errorSink) {
        this.errorSink = errorSink;
    }

    public interface ErrorSink {
        void report(String message);
    }
}
