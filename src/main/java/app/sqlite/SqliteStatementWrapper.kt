/*
 * Extends the binding wrapper with execution. The same SQLiteStatement receives the bound values
 * and then runs as an update/delete or as an insert.
 */
package app.sqlite

import android.database.sqlite.SQLiteStatement
import sqlitedb.SqliteStatementOps

class SqliteStatementWrapper(private val statement: SQLiteStatement) : SqliteProgramWrapper(statement), SqliteStatementOps {
    override fun executeUpdateDelete(): Int {
        return statement.executeUpdateDelete()
    }

    override fun executeInsert(): Long {
        return statement.executeInsert()
    }
}
