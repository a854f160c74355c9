/*
 * Applies a continuation to a finished task and forwards the outcome to the owner's result sink.
 */
package app.tasks;

final class ContinuationCallRunnable implements Runnable {

    final ContinuationHandler owner;
    final Task task;

    ContinuationCallRunnable(final ContinuationHandler owner, final Task task) {

        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {

        // A cancelled source task cancels the sink without calling the continuation.
        if (task.isCanceled()) {
            ContinuationHandler.getResultSink(owner).setCanceled();
            return;
        }

        Object result;
        try {
            result = ContinuationHandler.getContinuation(owner).apply(task);
        } catch (ContinuationException e) {
            // A ContinuationException is unwrapped so the sink gets its Exception cause. When the
            // cause is absent or is not an Exception, the wrapper itself is passed on.
            if (e.getCause() instanceof Exception) {
                ContinuationHandler.getResultSink(owner).setException((Exception) e.getCause());
            } else {
                ContinuationHandler.getResultSink(owner).setException(e);
            }
            return;
        } catch (Exception ex) {
            ContinuationHandler.getResultSink(owner).setException(ex);
            return;
        }
        // Reached only when apply returned normally; a null result is passed on as it is.
        ContinuationHandler.getResultSink(owner).setResult(result);
    }
}
