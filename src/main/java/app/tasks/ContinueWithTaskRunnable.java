/*
 * Applies a continuation that returns a further task, then chains that task's outcome into the
 * owner's result sink.
 */
package app.tasks;

final class ContinueWithTaskRunnable implements Runnable {

    final TaskContinuationHandler owner;
    final Task task;

    ContinueWithTaskRunnable(final TaskContinuationHandler owner, final Task task) {

        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {

        Task nextTask;
        try {
            // The return value is cast to Task, so a non-Task value raises ClassCastException,
            // which the generic catch below sends to the sink.
            nextTask = (Task) TaskContinuationHandler.getContinuation(owner).apply(task);
        } catch (ContinuationException e) {
            if (e.getCause() instanceof Exception) {
                TaskContinuationHandler.getResultSink(owner).setException((Exception) e.getCause());
            } else {
                TaskContinuationHandler.getResultSink(owner).setException(e);
            }
            return;
        } catch (Exception ex) {
            TaskContinuationHandler.getResultSink(owner).setException(ex);
            return;
        }

        if (nextTask == null) {
            // A null task is reported through the owner's onFailure, which puts this
            // NullPointerException into the sink.
            owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        // The owner is registered on the next task with DirectExecutors.DIRECT, so its onSuccess,
        // onFailure and onCanceled copy that task's outcome into the sink.
        nextTask.addSuccessListener(DirectExecutors.DIRECT, owner);
        nextTask.addFailureListener(DirectExecutors.DIRECT, owner);
        nextTask.addCancelListener(DirectExecutors.DIRECT, owner);
    }
}
