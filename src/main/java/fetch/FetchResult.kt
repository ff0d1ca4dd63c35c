package fetch

import android.net.Uri
import java.io.File

/** What a [FetchRequest] resolves to. */
sealed interface FetchResult

data class ContentUriResult(val uri: Uri) : FetchResult

/** A file; [flag] is its [StorageLocation]'s flag, or null where no location was given. */
data class FileResult(val file: File, val flag: Boolean?) : FetchResult
