/*
 * Receives the result of a task that completed without exception or cancellation.
 */
package app.tasks;

public interface OnSuccessListener {

    void onSuccess(Object result);
}
