/*
 * Executor singleton that runs each command immediately on the caller's thread.
 */
package work

import java.util.concurrent.Executor

enum class DirectExecutor : Executor {
    INSTANCE;

    override fun execute(command: Runnable) {
        command.run()
    }

    override fun toString() = "DirectExecutor"
}
