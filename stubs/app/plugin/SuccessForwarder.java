// Stand-in for a bundled plug-in's success reply (outside library, not served): forwards a task's result.
package app.plugin;

public interface SuccessForwarder {
    void forward(Object value);
}
