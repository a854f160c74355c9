/*
 * Delivers a completed task to the holder's OnCompleteListener, reading the field and calling it
 * while holding the holder's lock, and doing nothing if the field is null.
 */
package app.tasks;

final class OnCompleteRunnable implements Runnable {

    final OnCompleteListenerHolder owner;
    final Task task;

    OnCompleteRunnable(final OnCompleteListenerHolder owner, final Task task) {

        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {

        synchronized (OnCompleteListenerHolder.getLock(owner)) {
            if (OnCompleteListenerHolder.getListener(owner) != null) {
                OnCompleteListenerHolder.getListener(owner).onComplete(task);
            }
        }
    }
}
