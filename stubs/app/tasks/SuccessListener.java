// Stand-in for the task library's success listener (outside library, not served).
package app.tasks;

public interface SuccessListener {
    void onSuccess(Object value);
}
