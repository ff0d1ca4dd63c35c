package app.storage

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

/** Inserts [SystemIdInfo] rows, replacing the row of the same work spec and generation. [id] numbers the statement. */
class InsertAdapter(database: RoomDatabase, id: Int) : EntityInsertionAdapter<SystemIdInfo>(database) {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `SystemIdInfo` (`work_spec_id`,`generation`,`system_id`) VALUES (?,?,?)"

    override fun bind(statement: SupportSQLiteStatement, entity: SystemIdInfo) {
        statement.bindString(1, entity.workSpecId)
        statement.bindLong(2, entity.generation.toLong())
        statement.bindLong(3, entity.systemId.toLong())
    }
}
