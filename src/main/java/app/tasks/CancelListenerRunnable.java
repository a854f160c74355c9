/*
 * Runs the cancel callback of a CancelableTaskListener on its executor, reading the callback under
 * the owner's lock and skipping it when the field is null.
 */
package app.tasks;

final class CancelListenerRunnable implements Runnable {

    final CancelableTaskListener owner;

    CancelListenerRunnable(final CancelableTaskListener owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        synchronized (CancelableTaskListener.getLock(owner)) {
            if (CancelableTaskListener.getListener(owner) != null) {
                CancelableTaskListener.getListener(owner).onCanceled();
            }
        }
    }
}
