package fetch

/** A path to fetch: relative to [location], or a URI or plain path where [location] is null. */
data class FetchRequest(val location: StorageLocation?, val path: String)
