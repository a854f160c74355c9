/*
 * Receives a task's outcome: its result, its exception, or cancellation.
 */
package app.tasks;

interface TaskResultSink {

    void setResult(Object result);

    void setException(Exception e);

    void setCanceled();
}
