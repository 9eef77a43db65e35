package executors

import java.util.concurrent.Executor

/**
 * Executors for callbacks.
 */
object ExecutorProvider {
    /**
     * Runs each command at once on the calling thread.
     */
    fun executor(): Executor = Executor { it.run() }
}
