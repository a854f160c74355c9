/*
 * Checks Task's completion rules with JUnit. A task takes only its first outcome, and listeners
 * fire through their executor whether they were added before or after completion. Continuations
 * carry results, failures and cancellation, and whenAll combines several tasks. The exec executor
 * logs before running each callback inline, so the shared log records both which listeners ran and
 * that each ran through its executor.
 */
package app.tasks;

import static app.tasks.DirectExecutors.DIRECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.junit.Test;

public class TaskTest {

    private final Exception boom = new Exception("boom");
    private final List<String> log = new ArrayList<String>();
    /**
     * Runs each job at once on the calling thread after logging "exec", so listener effects appear
     * in the log synchronously and in order.
     */
    private final Executor exec = r -> { log.add("exec"); r.run(); };

    /**
     * Each task gets four listeners; only complete and the one matching the outcome fire, each
     * preceded by "exec".
     */
    private void listen(final Task... tasks) {
        for (final Task task : tasks) {
            task.addCompleteListener(exec, t -> log.add("complete"));
            task.addSuccessListener(exec, r -> log.add("success " + r));
            task.addFailureListener(exec, e -> log.add("failure " + e.getMessage()));
            task.addCancelListener(exec, () -> log.add("canceled"));
        }
    }

    @Test
    public void completesOnceAndNotifiesEarlyAndLateListenersOnTheirExecutor() {
        final Task ok = new Task(), failed = new Task(), canceled = new Task();
        listen(ok, failed, canceled);
        ok.setResult("r");
        // Later outcomes are ignored: ok keeps "r", failed stays failed, and canceled stays
        // canceled.
        ok.setException(new Exception("ignored"));
        failed.setException(boom);
        failed.setCanceled();
        canceled.setCanceled();
        canceled.setResult("ignored");
        // Registered after completion, the second set fires at once and repeats the same round in
        // the log.
        listen(ok, failed, canceled);
        final List<String> round = Arrays.asList("exec", "complete", "exec", "success r",
                "exec", "complete", "exec", "failure boom", "exec", "complete", "exec", "canceled");
        final List<String> expected = new ArrayList<String>(round);
        expected.addAll(round);
        assertEquals(expected, log);
        assertTrue(ok.isComplete() && failed.isComplete() && canceled.isCanceled());
        assertEquals("r", ok.getResult());
    }

    @Test
    public void continueWithTakesResultFailureOrCancel() {
        final Task source = new Task();
        // 21 * 2 gives 42; the continuation runs on exec once source completes.
        final Task doubled = source.continueWith(exec, t -> (Integer) t.getResult() * 2);
        // An exception thrown by the continuation becomes the continued task's exception.
        final Task throwing = source.continueWith(DIRECT, t -> { throw boom; });
        source.setResult(21);
        assertEquals(42, doubled.getResult());
        assertSame(boom, throwing.getException());

        final Task failed = new Task();
        final Task reading = failed.continueWith(DIRECT, Task::getResult);
        failed.setException(boom);
        // Reading a failed task's result throws ContinuationException, yet the continued task gets
        // boom itself, not the wrapper.
        assertSame(boom, reading.getException());
        try {
            failed.getResult();
            fail();
        } catch (ContinuationException e) {
            assertSame(boom, e.getCause());
        }

        final Task canceled = new Task();
        canceled.setCanceled();
        // A canceled source gives a canceled continuation.
        assertTrue(canceled.continueWith(DIRECT, Task::getResult).isCanceled());
    }

    @Test
    public void continueWithTaskFollowsReturnedTask() {
        final Task source = new Task(), ok = new Task(), failed = new Task(), canceled = new Task();
        final Task followsOk = source.continueWithTask(exec, t -> ok);
        final Task followsFailed = source.continueWithTask(DIRECT, t -> failed);
        final Task followsCanceled = source.continueWithTask(DIRECT, t -> canceled);
        final Task nulled = source.continueWithTask(DIRECT, t -> null);
        source.setResult("go");
        // Finishing source is not enough: followsOk waits for the task its continuation returned.
        assertFalse(followsOk.isComplete());
        ok.setResult("done");
        failed.setException(boom);
        canceled.setCanceled();
        assertEquals("done", followsOk.getResult());
        assertSame(boom, followsFailed.getException());
        assertTrue(followsCanceled.isCanceled());
        // A continuation that returns null fails its task with NullPointerException.
        assertTrue(nulled.getException() instanceof NullPointerException);
        assertSame(boom, failed.continueWithTask(DIRECT, Task::getResult).getException());
    }

    @Test
    public void whenAllCombinesOutcomes() {
        final Task a = new Task(), b = new Task(), f1 = new Task(), f2 = new Task(), c = new Task();
        final Task ok = Task.whenAll(Arrays.asList(a, b));
        // bad holds two failures and one cancellation. It fails with the count in its message and
        // with boom, f2's exception rather than f1's, as its cause.
        final Task bad = Task.whenAll(Arrays.asList(a, f1, c, f2, b));
        final Task stopped = Task.whenAll(Arrays.asList(a, c));
        a.setResult(1);
        assertFalse(ok.isComplete());
        f1.setException(new Exception("first"));
        f2.setException(boom);
        c.setCanceled();
        b.setResult(2);
        assertTrue(ok.isComplete() && !ok.isCanceled());
        assertNull(ok.getException());
        assertTrue(bad.getException() instanceof ExecutionException);
        assertEquals("2 out of 5 underlying tasks failed", bad.getException().getMessage());
        assertSame(boom, bad.getException().getCause());
        // With no failure but one cancellation, whenAll cancels.
        assertTrue(stopped.isCanceled());
        // An empty list completes at once, neither failed nor canceled.
        final Task none = Task.whenAll(new ArrayList<Task>());
        assertTrue(none.isComplete() && !none.isCanceled() && none.getException() == null);
    }
}
