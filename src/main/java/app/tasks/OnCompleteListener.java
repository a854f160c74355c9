/*
 * Callback given the finished task, registered through Task.addCompleteListener.
 */
package app.tasks;

public interface OnCompleteListener {

    void onComplete(Task task);
}
