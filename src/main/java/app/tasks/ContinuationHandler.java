/*
 * Links a task to a Continuation whose return value becomes the result of another task. On
 * completion it does no work itself. It schedules a ContinuationCallRunnable on the given
 * executor, which reads the continuation and sink back through the static accessors.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinuationHandler implements TaskListener {

    private final Executor executor;
    private final Continuation continuation;
    private final TaskResultSink resultSink;

    public ContinuationHandler(final Executor executor, final Continuation continuation, final TaskResultSink resultSink) {

        this.executor = executor;
        this.continuation = continuation;
        this.resultSink = resultSink;
    }

    static Continuation getContinuation(final ContinuationHandler owner) {
        return owner.continuation;
    }

    static TaskResultSink getResultSink(final ContinuationHandler owner) {
        return owner.resultSink;
    }

    @Override
    public final void onComplete(final Task task) {

        executor.execute(new ContinuationCallRunnable(this, task));
    }
}
