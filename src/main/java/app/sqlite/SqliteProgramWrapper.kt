/*
 * Adapts an Android SQLiteProgram to the SqliteBindings interface. Each bind call is forwarded
 * unchanged with the same index. Closing goes through AutoCloseable, so the wrapped program can be
 * released by a use block.
 */
package app.sqlite

import android.database.sqlite.SQLiteProgram
import sqlitedb.SqliteBindings

open class SqliteProgramWrapper(private val program: SQLiteProgram) : SqliteBindings, AutoCloseable {
    override fun bindNull(index: Int) {
        program.bindNull(index)
    }

    override fun bindDouble(index: Int, value: Double) {
        program.bindDouble(index, value)
    }

    override fun bindLong(index: Int, value: Long) {
        program.bindLong(index, value)
    }

    override fun bindBlob(index: Int, value: ByteArray) {
        program.bindBlob(index, value)
    }

    override fun bindString(index: Int, value: String) {
        program.bindString(index, value)
    }

    override fun close() {
        program.close()
    }
}
