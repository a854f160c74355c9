/*
 * Unchecked wrapper that Task.getResult throws around a failed task's exception.
 */
package app.tasks;

public final class ContinuationException extends RuntimeException {

    public ContinuationException(final Exception cause) {
        super(cause);
    }
}
