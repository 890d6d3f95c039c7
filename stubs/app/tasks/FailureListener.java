// Stand-in for the task library's failure listener (outside library, not served).
package app.tasks;

public interface FailureListener {
    void onFailure(Exception e);
}
