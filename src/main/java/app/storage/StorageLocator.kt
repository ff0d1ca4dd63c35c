/*
 * StorageLocator keeps four untyped fields whose roles are set by the constructor used: app
 * directories, a WorkManager database with its insert adapter, a view model store with factory and
 * lock, an executor set, or emoji metadata with a codepoint tree. Each method casts the fields
 * back to the types one constructor stored, so it only works on an instance built by that
 * constructor. For file requests, resolveInputUri calls resolveDirectory and returns a
 * ContentUriResult or a FileResult. A relative path under a base directory must stay inside it
 * after canonical resolution.
 */
package app.storage

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import emoji.CodepointNode
import emoji.EmojiGlyph
import fetch.ContentUriResult
import fetch.FetchRequest
import fetch.FetchResult
import fetch.FileResult
import fetch.StorageLocation
import fetch.UnsupportedPathException
import glyph.GlyphRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import mainthread.MainThreadExecutor
import metadata.MetadataTable
import taskexecutor.WrappedExecutor
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import kotlin.reflect.KClass

/**
 * Holds four values whose meaning depends on the constructor used: app directories,
 * the system id table of the WorkManager database, a view model lookup, task executors
 * or emoji metadata.
 */
class StorageLocator {
    /**
     * The four fields have no fixed meaning; read the constructor that built the instance before
     * casting any of them.
     */
    val cacheDir: Any?
    val filesDir: Any?
    val externalCacheDir: Any?
    val externalFilesDir: Any?

    constructor(context: Context) {
        cacheDir = context.cacheDir
        filesDir = context.filesDir
        externalCacheDir = context.externalCacheDir
        // Both external directories can be null when shared storage is unavailable, and
        // resolveDirectory then returns null for them.
        externalFilesDir = context.getExternalFilesDir(null)
    }

    /**
     * getSystemIdInfo and insertSystemIdInfo read the database from cacheDir, and
     * insertSystemIdInfo writes through the adapter in filesDir.
     */
    constructor(db: WorkDatabase_Impl) {
        cacheDir = db
        filesDir = InsertAdapter(db, 2)
        externalCacheDir = StatementHolder(db, 0)
        externalFilesDir = StatementHolder(db, 1)
    }

    /**
     * getViewModel expects cacheDir as the store, filesDir as the factory and externalCacheDir as
     * the default extras.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory, defaultExtras: CreationExtras) {
        cacheDir = store
        filesDir = factory
        externalCacheDir = defaultExtras
        // Lock guarding view model lookups.
        externalFilesDir = Any()
    }

    constructor(service: ExecutorService) {
        // filesDir wraps the same WrappedExecutor, so coroutines and execute share one pool.
        externalCacheDir = Handler(Looper.getMainLooper())
        externalFilesDir = MainThreadExecutor(1, this)
        // execute forwards every command to this wrapper.
        cacheDir = WrappedExecutor(service, 0)
        filesDir = (cacheDir as Executor).asCoroutineDispatcher()
    }

    constructor(typeface: Typeface, metadataList: MetadataTable) {
        externalFilesDir = typeface
        cacheDir = metadataList
        externalCacheDir = CodepointNode(1024)
        // Finds the vector in field slot 6 by following the relative int stored there; the
        // vector's first int is its element count, and a zero slot offset means the field is
        // absent, giving 0.
        val listOffset = metadataList.offset(6)
        val listLength = if (listOffset != 0) {
            val vectorPosition = listOffset + metadataList.position
            val vectorStart = metadataList.buffer.getInt(vectorPosition) + vectorPosition
            metadataList.buffer.getInt(vectorStart)
        } else {
            0
        }
        // Two chars per entry let a supplementary codepoint fit as a surrogate pair: with 3
        // entries the array has 6 chars, and entry i starts at i*2.
        filesDir = CharArray(listLength * 2)
        // Repeats the same slot-6 lookup, so count equals listLength and i*2+1 stays inside the
        // array.
        val countOffset = metadataList.offset(6)
        val count = if (countOffset != 0) {
            val vectorPosition = countOffset + metadataList.position
            val vectorStart = metadataList.buffer.getInt(vectorPosition) + vectorPosition
            metadataList.buffer.getInt(vectorStart)
        } else {
            0
        }
        for (i in 0 until count) {
            val glyph = EmojiGlyph(this, i)
            val idRecord: GlyphRecord = glyph.metadataRecord()
            val idOffset = idRecord.offset(4)
            // toChars writes one char for a BMP id, leaving slot i*2+1 at zero, or two surrogates
            // for an id such as 0x1F600; an absent id field writes 0.
            Character.toChars(
                if (idOffset != 0) idRecord.buffer.getInt(idOffset + idRecord.position) else 0,
                filesDir as CharArray,
                i * 2,
            )
            val lengthRecord = glyph.metadataRecord()
            // Field slot 16 holds the glyph's codepoint sequence, and its element count is the
            // sequence length.
            val lengthOffset = lengthRecord.offset(16)
            val codepointsLength = if (lengthOffset != 0) {
                val vectorPosition = lengthOffset + lengthRecord.position
                val vectorStart = lengthRecord.buffer.getInt(vectorPosition) + vectorPosition
                lengthRecord.buffer.getInt(vectorStart)
            } else {
                0
            }
            // An empty sequence stops construction with IllegalArgumentException.
            require(codepointsLength > 0) { "invalid metadata codepoint length" }
            // Reads the length again to give put the last index, nodeLength - 1; a sequence of 3
            // codepoints is inserted over indices 0 to 2.
            val nodeRecord = glyph.metadataRecord()
            val nodeOffset = nodeRecord.offset(16)
            val nodeLength = if (nodeOffset != 0) {
                val vectorPosition = nodeOffset + nodeRecord.position
                val vectorStart = nodeRecord.buffer.getInt(vectorPosition) + vectorPosition
                nodeRecord.buffer.getInt(vectorStart)
            } else {
                0
            }
            (externalCacheDir as CodepointNode).put(glyph, 0, nodeLength - 1)
        }
    }

    fun execute(command: Runnable) {
        (cacheDir as WrappedExecutor).execute(command)
    }

    /**
     * A null result sends resolveInputUri down its URI and absolute-path branch.
     */
    fun resolveDirectory(location: StorageLocation?): File? =
        when (location) {
            null -> null
            // These casts expect the instance to come from the Context constructor; a null
            // external directory is passed through as null.
            StorageLocation.CACHE -> cacheDir as File?
            StorageLocation.FILES -> filesDir as File?
            StorageLocation.EXTERNAL_CACHE -> externalCacheDir as File?
            StorageLocation.EXTERNAL_FILES -> externalFilesDir as File?
            StorageLocation.EXTERNAL_STORAGE -> Environment.getExternalStorageDirectory()
            StorageLocation.DOCUMENTS ->
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        }

    /**
     * Returns the first row matching both the work spec id and the generation, or null when none
     * matches.
     */
    fun getSystemIdInfo(id: WorkGenerationalId): SystemIdInfo? {
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?", 2)
        statement.bindString(1, id.workSpecId)
        statement.bindLong(2, id.generation.toLong())
        val database: WorkDatabase = cacheDir as WorkDatabase_Impl
        // Room's guard against running this blocking query inside a suspending transaction.
        database.assertNotSuspendingTransaction()
        val cursor = query(database, statement, false, null)
        val result: SystemIdInfo?
        try {
            val indexWorkSpecId = getColumnIndexOrThrow(cursor, "work_spec_id")
            val indexGeneration = getColumnIndexOrThrow(cursor, "generation")
            val indexSystemId = getColumnIndexOrThrow(cursor, "system_id")
            result = if (cursor.moveToFirst()) {
                // Arguments go in the order generation, work spec id, system id.
                SystemIdInfo(cursor.getInt(indexGeneration), cursor.getString(indexWorkSpecId), cursor.getInt(indexSystemId))
            } else {
                null
            }
        } finally {
            // Cursor and statement are released even when a column lookup throws.
            cursor.close()
            statement.release()
        }
        return result
    }

    fun <T : ViewModel> getViewModel(modelClass: KClass<T>, key: String): T {
        // One lock covers the lookup and the put, so two callers with the same key cannot both
        // create a model.
        synchronized(externalFilesDir as Any) {
            val store = cacheDir as ViewModelStore
            val viewModel = store[key]
            // A missing entry or one of another type counts as a miss; on a miss the new model
            // replaces whatever was stored under the key.
            if (modelClass.isInstance(viewModel)) {
                val factory = filesDir as ViewModelProvider.Factory
                if (factory is SavedStateViewModelFactory) {
                    // Gives the saved-state factory a hook on the reused instance before it is
                    // returned.
                    factory.onRequery(viewModel!!)
                }
                @Suppress("UNCHECKED_CAST")
                return viewModel as T
            } else {
                // Copies the default extras and adds the key, so the factory can see which key it
                // is creating for.
                val extras = MutableCreationExtras(externalCacheDir as CreationExtras)
                extras[ViewModelProvider.VIEW_MODEL_KEY] = key
                val factory = filesDir as ViewModelProvider.Factory
                // Fall back to the older factory methods when the newer ones are not implemented.
                val newViewModel = try {
                    // AbstractMethodError means the factory lacks that overload, so the code tries
                    // the KClass-with-extras form, then Class with extras, then Class alone.
                    factory.create(modelClass, extras)
                } catch (e: AbstractMethodError) {
                    try {
                        factory.create(modelClass.java, extras)
                    } catch (e: AbstractMethodError) {
                        factory.create(modelClass.java)
                    }
                }
                (cacheDir as ViewModelStore).put(key, newViewModel)
                return newViewModel
            }
        }
    }

    fun insertSystemIdInfo(id: SystemIdInfo) {
        val db: WorkDatabase = cacheDir as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        // Marking the transaction successful before endTransaction commits the insert; if insert
        // throws, that step is skipped and endTransaction rolls it back.
        db.beginTransaction()
        try {
            (filesDir as InsertAdapter).insert(id)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * runCatching turns every thrown error, including UnsupportedPathException and canonical-path
     * IOExceptions, into a failed Result.
     */
    suspend fun resolveInputUri(request: FetchRequest): Result<FetchResult> = runCatching {
        val location = request.location
        val data = request.path
        val dir = resolveDirectory(location)
        // Reached when the location is null or its directory is unavailable; data is then read as
        // a URI or an absolute path.
        if (dir == null) {
            val uri = Uri.parse(data)
            if (uri.scheme == "content") {
                return@runCatching ContentUriResult(uri)
            }
            if (data.contains("/synthetic/")) {
                // For "/a/synthetic/42.jpg", start is 13 and end is 15, giving mediaId "42". With
                // no '.' after start, end is -1 and the path is rejected.
                val start = data.lastIndexOf("/synthetic/") + "/synthetic/".length
                val end = data.indexOf('.', start)
                if (end < start) {
                    throw UnsupportedPathException(data)
                }
                val mediaId = data.substring(start, end)
                return@runCatching ContentUriResult(Uri.parse("content://media/" + mediaId))
            }
            // A file URI with no path becomes an empty file path.
            if (uri.scheme == "file") {
                val filePath = uri.path ?: ""
                return@runCatching withContext(Dispatchers.IO) { FileResult(File(filePath), null) }
            }
            // Any other scheme is rejected, and a path without a scheme is used as a plain file.
            if (uri.scheme != null) {
                throw UnsupportedPathException(data)
            }
            return@runCatching withContext(Dispatchers.IO) { FileResult(File(data), null) }
        }
        val flag = request.location?.flag
        withContext(Dispatchers.IO) {
            // For dir /data/cache and data "../files/a", the canonical path is /data/files/a,
            // outside the base, so the request is rejected.
            val file = File(dir, data)
            if (!isWithinDirectory(dir, file)) {
                throw UnsupportedPathException(data)
            }
            FileResult(file, flag)
        }
    }

    private fun isWithinDirectory(base: File, file: File): Boolean {
        // Canonical paths resolve ".." and symbolic links before the comparison.
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        // The trailing separator keeps /data/cache2 from matching base /data/cache; the base
        // itself also counts as inside.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return filePath == basePath || filePath.startsWith(prefix)
    }
}
