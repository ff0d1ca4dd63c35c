package mainthread

import android.os.Handler
import app.storage.StorageLocator
import java.util.concurrent.Executor

/** Posts each command to the locator's main-looper Handler; [id] numbers the executor. */
class MainThreadExecutor(id: Int, private val locator: StorageLocator) : Executor {
    override fun execute(command: Runnable) {
        (locator.externalCacheDir as Handler).post(command)
    }
}
