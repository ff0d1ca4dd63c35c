package fetch

/** Thrown for a path that is not resolved: another scheme, or a path leaving its directory. */
class UnsupportedPathException(path: String) : Exception("Unsupported path: $path")
