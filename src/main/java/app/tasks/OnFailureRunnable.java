/*
 * Delivers a failed task's exception to the holder's OnFailureListener under the holder's lock,
 * skipping the call if the listener field is null.
 */
package app.tasks;

final class OnFailureRunnable implements Runnable {

    final OnFailureListenerHolder owner;
    final Task task;

    OnFailureRunnable(final OnFailureListenerHolder owner, final Task task) {

        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {

        synchronized (OnFailureListenerHolder.getLock(owner)) {
            if (OnFailureListenerHolder.getListener(owner) != null) {
                // The task's exception passes through util.NullChecks.checkNotNull and is cast to
                // Exception before the listener sees it.
                OnFailureListenerHolder.getListener(owner).onFailure(
                        (Exception) util.NullChecks.checkNotNull(task.getException()));
            }
        }
    }
}
