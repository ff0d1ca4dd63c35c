package app.storage

/** One generation of a WorkManager work spec. */
data class WorkGenerationalId(val workSpecId: String, val generation: Int)
