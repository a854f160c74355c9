package app.tasks;

final class CancelListenerRunnable implements Runnable {

    final CancelableTaskListener owner;

    CancelListenerRunnable(final CancelableTaskListener owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        synchronized (CancelableTaskListener.getLock(owner)) {
            final CancelableTaskListener safeOwner = owner;
            if (CancelableTaskListener.getListener(safeOwner) != null) {
                CancelableTaskListener.getListener(safeOwner).onCanceled();
            }
        }
    }
}
