/*
 * Wraps an OnCompleteListener so it is called for each completed task on a chosen executor.
 * onComplete skips scheduling when the listener field is null, checked under the lock. Otherwise
 * it posts an OnCompleteRunnable, which checks the field again under the same lock when it runs.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class OnCompleteListenerHolder implements TaskListener {

    private final Executor executor;
    private final Object lock = new Object();
    private OnCompleteListener listener;

    public OnCompleteListenerHolder(final Executor executor, final OnCompleteListener listener) {

        this.executor = executor;
        this.listener = listener;
    }

    static OnCompleteListener getListener(final OnCompleteListenerHolder owner) {
        return owner.listener;
    }

    static Object getLock(final OnCompleteListenerHolder owner) {
        return owner.lock;
    }

    @Override
    public final void onComplete(final Task task) {

        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        executor.execute(new OnCompleteRunnable(this, task));
    }
}
