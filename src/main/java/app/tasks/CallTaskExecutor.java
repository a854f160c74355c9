package app.tasks;

import java.util.concurrent.Executor;

final class CallTaskExecutor implements TaskListener {

    private final Executor executor;
    private final Continuation continuation;
    private final TaskResultSink resultSink;

    public CallTaskExecutor(final Executor executor, final Continuation continuation, final TaskResultSink resultSink) {

        this.executor = executor;
        this.continuation = continuation;
        this.resultSink = resultSink;
    }

    static Continuation getContinuation(final CallTaskExecutor owner) {
        return owner.continuation;
    }

    static TaskResultSink getResultSink(final CallTaskExecutor owner) {
        return owner.resultSink;
    }

    @Override
    public final void onComplete(final Task task) {

        final ContinuationCallRunnable runnable = new ContinuationCallRunnable(this, task);
        executor.execute(runnable);
    }
}
