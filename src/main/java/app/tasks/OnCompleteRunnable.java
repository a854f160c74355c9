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
            final OnCompleteListenerHolder safeOwner = owner;
            if (OnCompleteListenerHolder.getListener(safeOwner) != null) {
                OnCompleteListenerHolder.getListener(safeOwner).onComplete(task);
            }
        }
    }
}
