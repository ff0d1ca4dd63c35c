package taskexecutor

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** Hands each command to [service]; [id] numbers the executor. */
class WrappedExecutor(private val service: ExecutorService, id: Int) : Executor {
    override fun execute(command: Runnable) = service.execute(command)
}
