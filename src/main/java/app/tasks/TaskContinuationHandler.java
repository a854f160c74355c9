/*
 * Drives a continuation that yields a further task and mirrors that task's outcome onto a result
 * sink. When the first task completes, it schedules a ContinueWithTaskRunnable on the given
 * executor. The runnable registers this same object as success, failure and cancel listener on the
 * returned task. Those three callbacks then copy the result, exception or cancellation straight
 * into the sink.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class TaskContinuationHandler implements OnSuccessListener, OnFailureListener, CancelCallback, TaskListener {

    private final Executor executor;
    private final Continuation continuation;
    private final TaskResultSink resultSink;

    public TaskContinuationHandler(final Executor executor, final Continuation continuation, final TaskResultSink resultSink) {

        this.executor = executor;
        this.continuation = continuation;
        this.resultSink = resultSink;
    }

    static Continuation getContinuation(final TaskContinuationHandler owner) {
        return owner.continuation;
    }

    static TaskResultSink getResultSink(final TaskContinuationHandler owner) {
        return owner.resultSink;
    }

    @Override
    public final void onCanceled() {
        resultSink.setCanceled();
    }

    @Override
    public final void onFailure(final Exception e) {
        resultSink.setException(e);
    }

    @Override
    public final void onComplete(final Task task) {

        executor.execute(new ContinueWithTaskRunnable(this, task));
    }

    @Override
    public final void onSuccess(final Object result) {
        resultSink.setResult(result);
    }
}
