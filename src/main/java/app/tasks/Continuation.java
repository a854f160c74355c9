/*
 * Work given to continueWith or continueWithTask, run with the finished task.
 */
package app.tasks;

public interface Continuation {

    Object apply(Task task) throws Exception;
}
