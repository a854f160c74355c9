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
            final OnFailureListenerHolder safeOwner = owner;
            if (OnFailureListenerHolder.getListener(safeOwner) != null) {
                OnFailureListenerHolder.getListener(safeOwner).onFailure(
                        (Exception) util.NullChecks.checkNotNull(task.getException()));
            }
        }
    }
}
