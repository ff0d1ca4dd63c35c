/*
 * Checks each StorageLocator constructor through its public calls: directory and path resolution
 * from a Context, SystemIdInfo rows through a WorkManager Room database, ViewModel lookup by key,
 * executors, and the emoji trie built from flatbuffer metadata. workDatabase and metadata build
 * the inputs that Example.kt uses as well. Robolectric supplies the application, the environment
 * directories and a paused main looper that tests idle by hand.
 */
package app.storage

import android.database.sqlite.SQLiteConstraintException
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.room.Room
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.WorkSpec
import com.google.flatbuffers.FlatBufferBuilder
import emoji.CodepointNode
import emoji.EmojiGlyph
import fetch.ContentUriResult
import fetch.FetchRequest
import fetch.FileResult
import fetch.StorageLocation
import fetch.UnsupportedPathException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import metadata.MetadataTable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Model and OtherModel are two distinct classes, so a key that holds one can be asked for as the
 * other.
 */
class Model : ViewModel()

class OtherModel : ViewModel()

/** A WorkManager database holding the WorkSpec "spec". */
fun workDatabase(): WorkDatabase_Impl {
    /**
     * The database lives in memory, and main-thread queries are allowed because the tests call the
     * DAOs on their own thread.
     */
    val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), WorkDatabase::class.java)
        .allowMainThreadQueries().build() as WorkDatabase_Impl
    /**
     * SystemIdInfo rows must point at an existing work spec; systemIdErrorPaths shows that an
     * unknown id fails with SQLiteConstraintException.
     */
    db.workSpecDao().insertWorkSpec(WorkSpec("spec", "Worker"))
    return db
}

/** Emoji metadata: one item per id, with its codepoint sequence. */
fun metadata(vararg items: Pair<Int, IntArray>): MetadataTable {
    val builder = FlatBufferBuilder()
    val tables = items.map { (id, codepoints) ->
        builder.startVector(4, codepoints.size, 4)
        // FlatBufferBuilder writes from the back of the buffer, so the codepoints are added in
        // reverse to read back in order.
        codepoints.reversed().forEach(builder::addInt)
        val vector = builder.endVector()
        // Slot 0 holds the id, and slot 6 holds the codepoint vector at vtable offset 4 + 2 * 6 =
        // 16, the offset that GlyphRecord.codepoints reads.
        builder.startTable(7)
        builder.addInt(0, id, 0)
        builder.addOffset(6, vector, 0)
        builder.endTable()
    }
    val list = builder.createVectorOfTables(tables.toIntArray())
    builder.startTable(2)
    // Slot 1 is vtable offset 4 + 2 * 1 = 6, the offset that MetadataTable.list reads.
    builder.addOffset(1, list, 0)
    // finish writes the root offset at the buffer's position, which MetadataTable's init adds to
    // that position to find the root table.
    builder.finish(builder.endTable())
    return MetadataTable(builder.dataBuffer())
}

@RunWith(RobolectricTestRunner::class)
class StorageLocatorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun resolvesAppDirectories() {
        val locator = StorageLocator(context)
        assertEquals(context.cacheDir, locator.resolveDirectory(StorageLocation.CACHE))
        assertEquals(context.filesDir, locator.resolveDirectory(StorageLocation.FILES))
        assertEquals(context.externalCacheDir, locator.resolveDirectory(StorageLocation.EXTERNAL_CACHE))
        assertEquals(context.getExternalFilesDir(null), locator.resolveDirectory(StorageLocation.EXTERNAL_FILES))
        assertEquals(Environment.getExternalStorageDirectory(), locator.resolveDirectory(StorageLocation.EXTERNAL_STORAGE))
        val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        assertEquals(documents, locator.resolveDirectory(StorageLocation.DOCUMENTS))
        // A null location resolves to no directory.
        assertNull(locator.resolveDirectory(null))
    }

    @Test
    fun resolvesInputPaths(): Unit = runBlocking {
        val locator = StorageLocator(context)
        suspend fun resolve(location: StorageLocation?, path: String) =
            locator.resolveInputUri(FetchRequest(location, path)).getOrThrow()
        assertEquals(ContentUriResult(Uri.parse("content://media/7")), resolve(null, "content://media/7"))
        // A "synthetic" path, under any first segment, maps to a media content URI named by its
        // file name without ".jpg".
        assertEquals(ContentUriResult(Uri.parse("content://media/42")), resolve(null, "/x/synthetic/42.jpg"))
        assertEquals(ContentUriResult(Uri.parse("content://media/9")), resolve(null, "/com.a/synthetic/9.jpg"))
        assertEquals(FileResult(File("/sdcard/a.txt"), null), resolve(null, "file:///sdcard/a.txt"))
        // A relative path with no location stays relative, and its flag is null.
        assertEquals(FileResult(File("notes/a.txt"), null), resolve(null, "notes/a.txt"))
        // With a location, the path joins that directory, and the result carries the location's
        // flag: false for CACHE here, true for DOCUMENTS below.
        assertEquals(FileResult(File(context.cacheDir, "sub/a.txt"), false), resolve(StorageLocation.CACHE, "sub/a.txt"))
        val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        assertEquals(FileResult(File(documents, "a.txt"), true), resolve(StorageLocation.DOCUMENTS, "a.txt"))
    }

    @Test
    fun rejectsUnsupportedPaths(): Unit = runBlocking {
        val locator = StorageLocator(context)
        // A foreign scheme, a synthetic path without ".jpg", and a path climbing out of its
        // directory each give a failed Result, not a thrown exception.
        for ((location, path) in listOf(null to "http://host/a", null to "/x/synthetic/42", StorageLocation.FILES to "../x")) {
            val error = locator.resolveInputUri(FetchRequest(location, path)).exceptionOrNull()
            assertTrue("$path gave $error", error is UnsupportedPathException)
        }
    }

    @Test
    fun storesSystemIdsByGeneration() {
        val locator = StorageLocator(workDatabase())
        // The row key includes the generation, so generation 1 of "spec" adds a second row instead
        // of replacing generation 0.
        locator.insertSystemIdInfo(SystemIdInfo(0, "spec", 10))
        locator.insertSystemIdInfo(SystemIdInfo(1, "spec", 11))
        assertEquals(SystemIdInfo(0, "spec", 10), locator.getSystemIdInfo(WorkGenerationalId("spec", 0)))
        assertEquals(SystemIdInfo(1, "spec", 11), locator.getSystemIdInfo(WorkGenerationalId("spec", 1)))
    }

    @Test
    fun systemIdErrorPaths() {
        val locator = StorageLocator(workDatabase())
        // A generation that was never stored reads back as null.
        assertNull(locator.getSystemIdInfo(WorkGenerationalId("spec", 5)))
        assertThrows(SQLiteConstraintException::class.java) { locator.insertSystemIdInfo(SystemIdInfo(0, "none", 1)) }
        assertNull(locator.getSystemIdInfo(WorkGenerationalId("none", 0)))
    }

    @Test
    fun getsViewModelsByKey() {
        val store = ViewModelStore()
        val keys = mutableListOf<String?>()
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Records the key passed on each creation, so the list counts how many times a
                // model was made.
                keys += extras[ViewModelProvider.VIEW_MODEL_KEY]
                return modelClass.getDeclaredConstructor().newInstance()
            }
        }
        val locator = StorageLocator(store, factory, CreationExtras.Empty)
        // The store already holds an OtherModel under "k", so asking for a Model must create a new
        // one and replace it.
        store.put("k", OtherModel())
        val model = locator.getViewModel(Model::class, "k")
        assertSame(model, store["k"])
        assertSame(model, locator.getViewModel(Model::class, "k"))
        // One recorded key shows that the second lookup reused the stored Model instead of calling
        // the factory.
        assertEquals(listOf("k"), keys)
    }

    @Test
    fun runsOnExecutors(): Unit = runBlocking {
        // A single thread named "pool" lets both the executor and the dispatcher be checked by
        // thread name.
        val service = Executors.newFixedThreadPool(1) { Thread(it, "pool") }
        val locator = StorageLocator(service)
        val threads = LinkedBlockingQueue<String>()
        locator.execute { threads.add(Thread.currentThread().name) }
        // The timeout makes the test fail instead of hanging if the command never runs.
        assertEquals("pool", threads.poll(5, TimeUnit.SECONDS))
        assertEquals("pool", withContext(locator.filesDir as CoroutineDispatcher) { Thread.currentThread().name })
        var ranOnMain = false
        (locator.externalFilesDir as Executor).execute { ranOnMain = Looper.myLooper() == Looper.getMainLooper() }
        // The posted command runs only when the paused main looper is idled, so ranOnMain is
        // checked after this.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ranOnMain)
        service.shutdown()
    }

    @Test
    fun buildsEmojiTrie() {
        val ids = intArrayOf(0x1F600, 0x1F1FA, 0x1F1F8)
        val locator = StorageLocator(
            Typeface.DEFAULT,
            metadata(ids[0] to intArrayOf(0x1F600), ids[1] to intArrayOf(0x1F1FA), ids[2] to intArrayOf(0x1F1FA, 0x1F1F8)),
        )
        // filesDir joins the ids as UTF-16 chars; each id is above U+FFFF and becomes a surrogate
        // pair, so three ids give six chars.
        assertArrayEquals(ids.joinToString("") { String(Character.toChars(it)) }.toCharArray(), locator.filesDir as CharArray)
        val root = locator.externalCacheDir as CodepointNode
        // EmojiGlyph is a data class, so equality compares the locator and the item index.
        assertEquals(EmojiGlyph(locator, 0), root[0x1F600]!!.glyph)
        assertEquals(EmojiGlyph(locator, 1), root[0x1F1FA]!!.glyph)
        // Item 1 ends at the first-level node and item 2 at that node's child, so one node can
        // hold a glyph and also have children.
        assertEquals(EmojiGlyph(locator, 2), root[0x1F1FA]!![0x1F1F8]!!.glyph)
    }

    @Test
    fun refusesItemWithoutCodepoints() {
        // An item with an empty codepoint sequence makes construction throw
        // IllegalArgumentException.
        val error = assertThrows(IllegalArgumentException::class.java) {
            StorageLocator(Typeface.DEFAULT, metadata(0x1F600 to intArrayOf()))
        }
        assertEquals("invalid metadata codepoint length", error.message)
    }
}
