/*
 * Stand-in for the multiplatform SQLite layer's binding interface: values bound to a program's
 * 1-based parameters.
 */
package sqlitedb

interface SqliteBindings {
    fun bindNull(index: Int)
    fun bindDouble(index: Int, value: Double)
    fun bindLong(index: Int, value: Long)
    fun bindBlob(index: Int, value: ByteArray)
    fun bindString(index: Int, value: String)
}

/* A bound statement that runs as an update/delete or as an insert. */
interface SqliteStatementOps : SqliteBindings {
    fun executeUpdateDelete(): Int
    fun executeInsert(): Long
}
