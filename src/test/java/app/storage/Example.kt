/*
 * Builds a StorageLocator from a Context, a WorkManager database, a ViewModel store, an
 * ExecutorService and a Typeface with emoji metadata, then prints what each one's calls return.
 * The database and metadata come from workDatabase and metadata in StorageLocatorTest.kt, and the
 * Robolectric runner supplies the application and the main looper.
 */
package app.storage

import android.graphics.Typeface
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import emoji.CodepointNode
import fetch.FetchRequest
import fetch.StorageLocation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Builds each kind of StorageLocator and prints what its calls return; run by `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run(): Unit = runBlocking {
        val directories = StorageLocator(RuntimeEnvironment.getApplication())
        println("files directory: " + directories.resolveDirectory(StorageLocation.FILES))
        // The tests show what these give: a content URI, a file under the files directory with
        // flag false, and a failure holding UnsupportedPathException, which is printed rather than
        // thrown.
        for ((location, path) in listOf(null to "/x/synthetic/42.jpg", StorageLocation.FILES to "notes/a.txt", null to "http://host/a")) {
            println("$path: " + directories.resolveInputUri(FetchRequest(location, path)))
        }

        val database = workDatabase()
        val systemIds = StorageLocator(database)
        // Insertion needs the work spec "spec" that workDatabase adds; an unknown spec id fails a
        // constraint.
        systemIds.insertSystemIdInfo(SystemIdInfo(0, "spec", 7))
        println("system id of spec: " + systemIds.getSystemIdInfo(WorkGenerationalId("spec", 0)))
        database.close()

        val models = StorageLocator(ViewModelStore(), ViewModelProvider.NewInstanceFactory(), CreationExtras.Empty)
        val model = models.getViewModel(Model::class, "k")
        // The second lookup with the same key returns the stored instance, so this prints true.
        println("view model: $model, same again: " + (model === models.getViewModel(Model::class, "k")))

        val service = Executors.newSingleThreadExecutor()
        val tasks = StorageLocator(service)
        tasks.execute { println("execute ran on " + Thread.currentThread().name) }
        println("dispatcher ran on " + withContext(tasks.filesDir as CoroutineDispatcher) { Thread.currentThread().name })
        (tasks.externalFilesDir as Executor).execute { println("main-thread executor ran on " + Thread.currentThread().name) }
        // Robolectric's main looper runs nothing until it is idled, so without this call the
        // main-thread line never prints.
        shadowOf(Looper.getMainLooper()).idle()
        service.shutdown()
        service.awaitTermination(5, TimeUnit.SECONDS)

        val emoji = StorageLocator(Typeface.DEFAULT, metadata(0x1F600 to intArrayOf(0x1F600), 0x1F1FA to intArrayOf(0x1F1FA, 0x1F1F8)))
        // Each id above U+FFFF becomes a surrogate pair, so the two ids give four chars.
        println("emoji ids: " + String(emoji.filesDir as CharArray))
        println("glyph for U+1F1FA U+1F1F8: " + (emoji.externalCacheDir as CodepointNode)[0x1F1FA]?.get(0x1F1F8)?.glyph)
    }
}
