/*
 * Merges the outcomes of a fixed number of tasks into one write on a TaskResultSink. Each success,
 * failure or cancel callback bumps its own counter under a single shared lock and then calls
 * checkCompletion. The sink is written only when the three counters together equal taskCount. A
 * failure outranks a cancellation, which outranks success.
 */
package app.tasks;

import java.util.concurrent.ExecutionException;

final class AllTasksCompletionListener implements TaskCompletionListener {

    private final int taskCount;
    private final TaskResultSink resultSink;
    private final Object lock = new Object();
    private int successCount;
    private int failureCount;
    private int cancelCount;
    /**
     * Overwritten by each failure, so the exception passed on is the most recent one, while the
     * message counts every failure.
     */
    private Exception lastException;
    private boolean anyCancelled;

    public AllTasksCompletionListener(final int taskCount, final TaskResultSink resultSink) {
        this.taskCount = taskCount;
        this.resultSink = resultSink;
    }

    // reports the combined outcome once every task has finished
    private final void checkCompletion() {
        // Exact equality: with taskCount 3 and outcomes success, failure, cancel, the sink is
        // written on the third callback. With taskCount 0, no callback ever arrives to run this
        // check.
        if (successCount + failureCount + cancelCount == taskCount) {
            if (lastException != null) {
                resultSink.setException(new ExecutionException(failureCount
                        + " out of " + taskCount
                        + " underlying tasks failed", lastException));
            } else if (anyCancelled) {
                resultSink.setCanceled();
            } else {
                resultSink.setResult(null);
            }
        }
    }

    @Override
    public final void onCanceled() {

        synchronized (lock) {
            cancelCount++;
            anyCancelled = true;
            checkCompletion();
        }
    }

    @Override
    public final void onFailure(final Exception e) {

        synchronized (lock) {
            failureCount++;
            lastException = e;
            checkCompletion();
        }
    }

    @Override
    public final void onSuccess(final Object result) {

        synchronized (lock) {
            successCount++;
            checkCompletion();
        }
    }
}
