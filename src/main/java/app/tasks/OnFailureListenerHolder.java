package app.tasks;

import java.util.concurrent.Executor;

final class OnFailureListenerHolder implements TaskListener {

    private final Executor executor;
    private final Object lock = new Object();
    private OnFailureListener listener;

    public OnFailureListenerHolder(final Executor executor, final OnFailureListener listener) {

        this.executor = executor;
        this.listener = listener;
    }

    static OnFailureListener getListener(final OnFailureListenerHolder owner) {
        return owner.listener;
    }

    static Object getLock(final OnFailureListenerHolder owner) {
        return owner.lock;
    }

    @Override
    public final void onComplete(final Task task) {

        if (task.getException() != null) {
            // Read under the same lock that the static getLock accessor hands out.
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new OnFailureRunnable(this, task));
        }
    }
}
