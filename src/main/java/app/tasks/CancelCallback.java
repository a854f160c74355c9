/*
 * Receives notice of a cancelled task, registered through Task.addCancelListener.
 */
package app.tasks;

public interface CancelCallback {

    void onCanceled();
}
