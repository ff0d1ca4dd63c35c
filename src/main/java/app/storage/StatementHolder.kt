package app.storage

import androidx.room.RoomDatabase

/** A statement slot of the WorkManager database that StorageLocator keeps; [id] numbers it. */
class StatementHolder(database: RoomDatabase, id: Int)
