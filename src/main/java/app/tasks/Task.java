/*
 * A one-shot result holder: the first of setResult, setException or setCanceled fixes the outcome.
 * Listeners registered before then run once on the completing thread, and later ones run at once
 * on the registering thread. Success, failure, cancel and continuation callbacks are each wrapped
 * as a TaskListener that checks the outcome and passes the work to its executor. continueWith and
 * continueWithTask return a new Task that their handler completes, and whenAll combines many tasks
 * into one.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

public final class Task implements TaskResultSink {

    private final Object lock = new Object();
    private final List<TaskListener> listeners = new ArrayList<TaskListener>();
    private boolean complete;
    private boolean canceled;
    private Object result;
    private Exception exception;

    // succeeds when all tasks succeed, fails when any fails, else is cancelled when any is cancelled
    public static Task whenAll(final Collection<Task> tasks) {

        final Task all = new Task();
        // An empty collection yields an already-succeeded task with a null result, since no input
        // would ever complete it.
        if (tasks.isEmpty()) {
            all.setResult(null);
            return all;
        }
        final AllTasksCompletionListener listener = new AllTasksCompletionListener(tasks.size(), all);
        for (final Task task : tasks) {
            // DIRECT runs the combined listener on whichever thread completes each input task.
            task.addSuccessListener(DirectExecutors.DIRECT, listener);
            task.addFailureListener(DirectExecutors.DIRECT, listener);
            task.addCancelListener(DirectExecutors.DIRECT, listener);
        }
        return all;
    }

    @Override
    public final void setResult(final Object result) {
        complete(result, null, false);
    }

    @Override
    public final void setException(final Exception e) {
        complete(null, e, false);
    }

    @Override
    public final void setCanceled() {
        complete(null, null, true);
    }

    // the first outcome wins; later ones are ignored
    private final void complete(final Object result, final Exception e, final boolean canceled) {

        final List<TaskListener> pending;
        synchronized (lock) {
            if (complete) {
                return;
            }
            complete = true;
            this.result = result;
            this.exception = e;
            this.canceled = canceled;
            // The listeners are copied and cleared under the lock but called outside it, so a
            // listener can query this task or add more listeners without deadlocking; each runs at
            // most once.
            pending = new ArrayList<TaskListener>(listeners);
            listeners.clear();
        }
        for (final TaskListener listener : pending) {
            listener.onComplete(this);
        }
    }

    public final boolean isComplete() {

        synchronized (lock) {
            return complete;
        }
    }

    public final boolean isCanceled() {

        synchronized (lock) {
            return canceled;
        }
    }

    public final Object getResult() {

        synchronized (lock) {
            // A failed task's getResult throws ContinuationException wrapping the cause; a
            // cancelled task returns null.
            if (exception != null) {
                throw new ContinuationException(exception);
            }
            return result;
        }
    }

    public final Exception getException() {

        synchronized (lock) {
            return exception;
        }
    }

    public final Task addCompleteListener(final Executor executor, final OnCompleteListener listener) {
        return addListener(new OnCompleteListenerHolder(executor, listener));
    }

    public final Task addSuccessListener(final Executor executor, final OnSuccessListener listener) {

        return addListener(new TaskListener() {
            @Override
            public void onComplete(final Task task) {

                // A cancelled task has a null exception, so the isCanceled test is what keeps
                // cancellation from looking like success.
                if (!task.isCanceled() && task.getException() == null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // getResult cannot throw here, since the exception was already checked
                            // to be null.
                            listener.onSuccess(task.getResult());
                        }
                    });
                }
            }
        });
    }

    public final Task addFailureListener(final Executor executor, final OnFailureListener listener) {
        return addListener(new OnFailureListenerHolder(executor, listener));
    }

    public final Task addCancelListener(final Executor executor, final CancelCallback listener) {
        return addListener(new CancelableTaskListener(executor, listener));
    }

    public final Task continueWith(final Executor executor, final Continuation continuation) {

        final Task next = new Task();
        addListener(new ContinuationHandler(executor, continuation, next));
        return next;
    }

    public final Task continueWithTask(final Executor executor, final Continuation continuation) {

        final Task next = new Task();
        addListener(new TaskContinuationHandler(executor, continuation, next));
        return next;
    }

    // a listener added after completion is told at once
    private final Task addListener(final TaskListener listener) {

        synchronized (lock) {
            // This check-and-add shares the lock with complete's check, so a listener is either
            // queued before completion or sees the completed state; it is never lost.
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        // Called outside the lock for the same reason complete releases it before notifying.
        listener.onComplete(this);
        return this;
    }
}
