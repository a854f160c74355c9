/*
 * Wraps a CancelCallback so it fires only for tasks that finish cancelled. onComplete ignores
 * other outcomes and checks the callback under the lock. It then hands a CancelListenerRunnable to
 * the given executor, which repeats the null check under the same lock before calling it.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class CancelableTaskListener implements TaskListener {

    private final Executor executor;
    private final Object lock = new Object();
    private CancelCallback listener;

    public CancelableTaskListener(final Executor executor, final CancelCallback listener) {

        this.executor = executor;
        this.listener = listener;
    }

    static CancelCallback getListener(final CancelableTaskListener owner) {
        return owner.listener;
    }

    static Object getLock(final CancelableTaskListener owner) {
        return owner.lock;
    }

    @Override
    public final void onComplete(final Task task) {

        if (task.isCanceled()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new CancelListenerRunnable(this));
        }
    }
}
