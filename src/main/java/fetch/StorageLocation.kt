package fetch

/**
 * Where a [FetchRequest] path is read from. [flag] tells whether the directory is shared storage,
 * outside the app's own directories; [FileResult] carries it with each file found there.
 */
enum class StorageLocation(val flag: Boolean) {
    CACHE(false),
    FILES(false),
    EXTERNAL_CACHE(false),
    EXTERNAL_FILES(false),
    EXTERNAL_STORAGE(true),
    DOCUMENTS(true),
}
