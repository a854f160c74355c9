/*
 * Internal hook that each Task calls once when it completes, passing itself.
 */
package app.tasks;

interface TaskListener {

    void onComplete(Task task);
}
