/*
 * Holds an Executor that runs each command at once on the calling thread; whenAll uses it.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class DirectExecutors {

    static final Executor DIRECT = new Executor() {
        @Override
        public void execute(final Runnable command) {
            command.run();
        }
    };

    private DirectExecutors() {
    }
}
