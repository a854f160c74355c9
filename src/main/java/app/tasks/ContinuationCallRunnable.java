package app.tasks;

final class ContinuationCallRunnable implements Runnable {

    final CallTaskExecutor owner;
    final Task task;

    ContinuationCallRunnable(final CallTaskExecutor owner, final Task task) {

        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {

        if (task.isCanceled()) {
            CallTaskExecutor.getResultSink(owner).setCanceled();
            return;
        }

        Object result;
        try {
            result = CallTaskExecutor.getContinuation(owner).apply(task);
        } catch (ContinuationException e) {
            if (e.getCause() instanceof Exception) {
                CallTaskExecutor.getResultSink(owner).setException((Exception) e.getCause());
            } else {
                CallTaskExecutor.getResultSink(owner).setException(e);
            }
            return;
        } catch (Exception ex) {
            CallTaskExecutor.getResultSink(owner).setException(ex);
            return;
        }
        CallTaskExecutor.getResultSink(owner).setResult(result);
    }
}
