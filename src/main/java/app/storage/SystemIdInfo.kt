package app.storage

/** A row of the WorkManager database's SystemIdInfo table. */
data class SystemIdInfo(val generation: Int, val workSpecId: String, val systemId: Int)
