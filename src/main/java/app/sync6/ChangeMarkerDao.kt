/*
 * Reads and rewrites the change_marker and sync_table_list tables of the sync database, turning
 * database exceptions into AppError.DBError values labelled with an operation, step and field. A
 * marker row names a table, a primary key value and a ps_id; an empty ps_id marks a change not yet
 * assigned, and a non-empty one marks it as assigned. The push path finds the marked tables,
 * learns each table's key column through getPrimaryKey and reads the changed rows. The assign,
 * update and reset methods move markers between the unassigned and assigned states.
 * nonFatalOrThrow rethrows fatal throwables instead of returning them.
 */
package app.sync6

import android.content.ContentValues
import android.util.Log

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.nonFatalOrThrow
import arrow.core.raise.either
import arrow.core.right

import java.io.File
import java.util.LinkedHashMap

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

import app.result.AppError
import sync.agent.SyncErrorOperation
import sync.agent.SyncLogField
import sync.agent.SyncManager
import sync.agent.SyncStep

class ChangeMarkerDao {

    /**
     * Read once when the DAO is built and shared by every method, so all calls run against the
     * same database instance.
     */
    private val database: SQLiteDatabase =
        SyncManager.incrementalSyncListener.syncConfig.dbInstance

    /**
     * Bound with an empty string argument, this matches only assigned markers; psIdWhere matches
     * markers carrying one given ps_id.
     */
    private val notPsIdWhere = "ps_id<>?"
    private val psIdWhere = "ps_id=?"

    /**
     * Returns the primary_key column recorded for tableName. If several rows match, the last one
     * read wins. If the table is not listed, the empty initial value is returned as a success, not
     * as an error.
     */
    private fun getPrimaryKey(tableName: String): Either<AppError, Any> = try {
        var primaryKey = ""
        val cursor = database.query(
            true, "sync_table_list", arrayOf("primary_key"), "table_name=?",
            arrayOf(tableName), null, null, null, null
        )
        if (cursor.moveToFirst()) {
            do {
                primaryKey = cursor.getString(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        primaryKey.right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.GET_DATA.label,
            SyncStep.GET_DATA.label,
            SyncLogField.PRIMARY_KEY_OF_THE_TABLE.label,
            it.message
        )
    }

    /**
     * count(*) returns exactly one row, so the loop runs once and count holds the number of
     * markers. It is true only when the table has no rows.
     */
    fun isChangeMarkerEmpty(): Either<AppError, Boolean> = try {
        var count = 0
        val cursor = database.query(
            "change_marker",
            arrayOf("count(*)"),
            null,
            null,
            null,
            null,
            null
        )
        if (cursor.moveToFirst()) {
            do {
                count = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        (count == 0).right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.VALIDATE_DATA.label,
            SyncStep.VALIDATE_DATA.label,
            SyncLogField.CHANGE_MARKER.label,
            it.message
        )
    }

    /**
     * True when at least one marker already carries a non-empty ps_id.
     */
    fun hasPendingPsIds(): Either<AppError, Boolean> = try {
        var count = 0
        val cursor = database.query(
            "change_marker", arrayOf("count(*)"), notPsIdWhere, arrayOf(""),
            null, null, null
        )
        if (cursor.moveToFirst()) {
            do {
                count = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        (count > 0).right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.VALIDATE_DATA.label,
            SyncStep.VALIDATE_DATA.label,
            SyncLogField.PS_ID.label,
            it.message
        )
    }


    fun resetChangeMarkers(): Either<AppError, Unit> = try {
        // Drop assigned markers that also exist unassigned, then clear every ps_id
        database.execSQL("DELETE from change_marker where ps_id<>'' and primary_key_value||table_name in (select primary_key_value||table_name from change_marker where ps_id='' INTERSECT select primary_key_value||table_name from change_marker where ps_id<>'')")
        // Example: markers (k1,T,'') and (k1,T,'p1') lose the 'p1' row to the delete, so only one
        // unassigned k1 row is left.
        database.execSQL("update change_marker set ps_id=''")
        Unit.right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.CLEAR_DATA.label,
            SyncStep.CLEAR_DATA.label,
            SyncLogField.PS_ID.label,
            it.message
        )
    }


    /**
     * Returns the number of rows removed. This is 0 when no marker carries psId, and that case is
     * still a success.
     */
    fun deleteByPsId(psId: String): Either<AppError, Int> = try {
        database.delete("change_marker", psIdWhere, arrayOf(psId)).right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.CLEAR_DATA.label,
            SyncStep.CLEAR_DATA.label,
            SyncLogField.CHANGE_MARKER.label,
            it.message
        )
    }

    /**
     * Counts the unassigned markers, those whose ps_id is the empty string.
     */
    fun countNullPsIdRecords(): Either<AppError, Int> = try {
        var count = 0
        val cursor = database.query("change_marker", arrayOf("count(*)"), "ps_id=?", arrayOf(""), null, null, null, null)
        if (cursor.moveToFirst()) {
            do {
                count = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        count.right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.GET_DATA.label,
            SyncStep.GET_DATA.label,
            SyncLogField.COUNT_OF_NULL_RECORDS.label,
            it.message
        )
    }

    /**
     * Lists the tables whose SYNC_DIRECTION includes push. Pull-only tables are left out. Keys
     * keep the query order in the linked map, and every value starts as null.
     */
    fun getPushTables(): Either<AppError, LinkedHashMap<String, File?>> = try {
        val tables = linkedMapOf<String, File?>()
        val cursor = database.rawQuery(
            "select table_name from SYNC_TABLE_LIST where SYNC_DIRECTION in ('push+pull', 'push')",
            null
        )
        if (cursor.moveToFirst()) {
            do {
                val tableName = cursor.getString(0)
                tables[tableName] = null
            } while (cursor.moveToNext())
        }
        cursor.close()
        tables.right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.GET_DATA.label,
            SyncStep.GET_DATA.label,
            SyncLogField.PUSH_TABLES.label,
            it.message
        )
    }

    /**
     * A Left from getPrimaryKey short-circuits through bind. The table name and key column are
     * spliced into the SQL, and the key column is also bound as primary_key_column_name. The
     * caller owns the returned open cursor and must close it.
     */
    fun queryChangedRows(tableName: String): Either<AppError, Cursor> = either {
        val primaryKey = getPrimaryKey(tableName).bind()
        // Example: for table T with key id, this selects T rows whose id appears as
        // primary_key_value in an assigned marker for T.
        database.rawQuery(
            "select * from $tableName " +
                    "where $primaryKey in (select primary_key_value from change_marker " +
                    "where primary_key_column_name = ? and table_name=? and ps_id<>'')",
            arrayOf(primaryKey.toString(), tableName)
        )
    }

    /**
     * DISTINCT gives each table name once, even when it has several assigned markers.
     */
    fun getTablesToPush(): Either<AppError, List<String>> = try {
        val tables = arrayListOf<String>()
        val cursor = database.query(
            true,
            "change_marker", arrayOf("table_name"), notPsIdWhere, arrayOf(""), null, null, null, null
        )
        if (cursor.moveToFirst()) {
            do {
                tables.add(cursor.getString(0))
            } while (cursor.moveToNext())
        }
        cursor.close()
        tables.right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.GET_DATA.label,
            SyncStep.GET_DATA.label,
            SyncLogField.TABLES_FROM_CHANGE_MARKER.label,
            it.message
        )
    }.flatMap { it.right() }


    /**
     * Returns how many markers were stamped. Example: rows (k1,T,''), (k1,T,'p0') and (k2,T,'p0').
     * The delete removes (k1,T,'p0'), then the unfiltered update sets the remaining two rows to
     * psId and returns 2.
     */
    fun assignPsIdToNullRecords(psId: String): Either<AppError, Int> = try {
        // Drop assigned markers whose key and table also appear unassigned, then stamp every marker with psId
        database.execSQL(
            "delete from change_marker where primary_key_value||table_name in " +
                    "(${buildNullRecordsQuery("primary_key_value||table_name")}) and ps_id<>''"
        )
        val values = ContentValues().apply {
            put("ps_id", psId)
        }
        // With no where clause, already assigned rows are overwritten too, not only the unassigned
        // ones.
        val updated = database.update("change_marker", values, null, null)
        Log.d("sync_debug", "handleNullPsIDRecords: update res $updated")
        updated.right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.HANDLE_DATA.label,
            SyncStep.HANDLE_DATA.label,
            SyncLogField.NULL_RECORDS.label,
            it.message
        )
    }

    /**
     * Stamps every marker with psId. An update touching zero rows, for example on an empty
     * change_marker table, is turned into a Left with the message "updation failure" by the
     * flatMap below.
     */
    fun updatePsId(psId: String): Either<AppError, Boolean> = try {
        ContentValues().apply { put("ps_id", psId) }.run {
            (database.update("change_marker", this, null, null) > 0).right()
        }
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft {
        AppError.DBError(
            SyncErrorOperation.PS_ID_UPDATION.label,
            SyncStep.PS_ID_UPDATION.label,
            SyncLogField.PS_ID.label,
            it.message
        )
    }.flatMap { res ->
        if (res) {
            true.right()
        } else {
            AppError.DBError(
                SyncErrorOperation.PS_ID_UPDATION.label,
                SyncStep.PS_ID_UPDATION.label,
                SyncLogField.PS_ID.label,
                "updation failure"
            ).left()
        }
    }

    /**
     * Produces the subquery that selects columnName from the unassigned markers. It is used by the
     * delete in assignPsIdToNullRecords.
     */
    private fun buildNullRecordsQuery(columnName: String) =
        "select $columnName from change_marker where ps_id=''"
}
