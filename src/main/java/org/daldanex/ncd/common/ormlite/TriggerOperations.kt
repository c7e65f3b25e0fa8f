/*
 * Keeps a change log in SQLite through triggers, switched on and off by the is_enabled column of
 * trigger_control. prepareTriggers reads the sync table list through a DAO and keeps the tables
 * marked for push. For each of them it creates AFTER INSERT and AFTER UPDATE triggers. Each
 * trigger writes the table name, the key column name and the new key value into change_marker, but
 * only while some trigger_control row holds the text 'true'. The remaining methods read, insert
 * and update that flag. Most failures are printed and swallowed, and the method then returns its
 * default.
 */
package org.daldanex.ncd.common.ormlite

import android.content.ContentValues
import android.database.sqlite.SQLiteException

import java.sql.SQLException

import net.sqlcipher.database.SQLiteDatabase

import org.daldanex.ncd.anm.MainActivity

object TriggerOperations {

    /**
     * One trigger is created per listed kind for each push table, so deletes get no trigger here.
     */
    private val triggerTypes = listOf(
        "INSERT",
        "UPDATE"
    )

    /**
     * Despite the name, this counts every trigger_control row whatever is_enabled holds. It
     * returns true when at least one row exists, and false when the table is empty or the query
     * fails.
     */
    fun getIsEnabledCountFromTriggerControl(db: SQLiteDatabase): Boolean {
        var ret = false
        var count = 0
        try {
            val cursor = db.query(
                "trigger_control",
                arrayOf("count(*)"),
                null, null, null, null, null
            )
            // count(*) always yields exactly one row, so this loop runs once.
            if (cursor.moveToFirst()) {
                do {
                    count = cursor.getInt(0)
                } while (cursor.moveToNext())
            }

            cursor.close()
            ret = (count > 0)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }


        return ret
    }

    /**
     * Returns the flag as stored text, or "false" when the table has no rows or the query throws.
     */
    fun getTriggerControl(db: SQLiteDatabase): String {
        var retFlag: String = "false"
        try {
            val cursor = db.query(
                "trigger_control",
                arrayOf("is_enabled"),
                null, null, null, null, null
            )
            if (cursor.moveToFirst()) {
                do {
                    // With several rows the last one read wins, while the triggers fire if any row
                    // holds 'true'.
                    retFlag = cursor.getString(0)
                } while (cursor.moveToNext())
            }

            try {
                cursor.close()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

        } catch (exception: Exception) {
            exception.printStackTrace()
        } catch (throwable: Throwable) {
        }

        return retFlag
    }

    /**
     * Adds a new row on every call instead of replacing one, so repeated calls grow the table.
     */
    fun insertTriggerControl(db: SQLiteDatabase, flag: String) {
        try {
            val values = ContentValues()
            values.put("is_enabled", flag)
            db.insert("trigger_control", null, values)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Only tables whose SYNC_DIRECTION contains "push" get triggers. IF NOT EXISTS lets this run
     * again without error, but an existing trigger keeps its old body. Only SQLException and
     * SQLiteException are caught, so a null table_name or primary_key throws out of here.
     */
    fun prepareTriggers(db: SQLiteDatabase) {
        try {
            val incrementalTblList = MainActivity.getInstance2()
                .getDatabaseHelper()
                .getSyncTableListRuntimeExcetionDao()
                .queryBuilder()
                .where()
                .like(
                    "SYNC_DIRECTION", "%push%"

                ).query()
            debug("prepareTriggers: incrementalTblList new " + incrementalTblList.size + " ")
            incrementalTblList.forEach { sync ->
                val tableName = sync.table_name!!
                val primaryKeyFieldName = sync.primary_key!!
                debug( "createTriggers: tables $tableName")
                // For example, table visit with key id gets INSERT_trigger_visit and
                // UPDATE_trigger_visit.
                triggerTypes.forEach { triggerType ->
                    val triggerName =
                        getTriggerName(triggerType, tableName)
                    createTrigger(db, triggerName, triggerType, tableName, primaryKeyFieldName)

                }
            }
        } catch (exception: SQLException) {
            exception.printStackTrace()
        } catch (exception: SQLiteException) {
            exception.printStackTrace()
        }
    }

    /**
     * The null where clause updates every row. The result is false on an empty table, so in that
     * case the flag needs insertTriggerControl first.
     */
    fun updateTriggerControl(db: SQLiteDatabase, flag: String): Boolean {
        var updated = false
        debug("updateTriggerControl:flag:$flag")
        try {
            val values = ContentValues()
            values.put("is_enabled", flag)

            val result = db.update(
                "trigger_control",
                values,
                null, null
            )

            if (result > 0) {
                updated = true
            }
        } catch (exception: Exception) {
            debug("updateTriggerControl:flag:FAILED_WITH_EXCEPTION:" + exception.message)
            exception.printStackTrace()
        }

        return updated
    }



    /**
     * The name is unique per kind and table, which lets IF NOT EXISTS skip a trigger that already
     * exists.
     */
    private fun getTriggerName(triggerType: String, tableName: String): String {
        return triggerType+"_trigger_"+tableName
    }

    /**
     * The WHEN test compares against the exact text 'true', so the flag only enables logging when
     * it was written as "true". NEW gives the row's value after the insert or update. The table
     * and key names are spliced in as bare identifiers and also inside quoted literals. For
     * visit/id/UPDATE, the trigger body runs INSERT OR REPLACE INTO change_marker (...) VALUES
     * ('visit', 'id', NEW.id).
     */
    private fun createTrigger(
        db: SQLiteDatabase,
        triggerName: String,
        kind: String,
        tableName: String,
        primaryKeyFieldName: String
    ) {
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS " + triggerName +
                    " AFTER " + kind +
                    " ON " + tableName +
                    "\tWHEN EXISTS (SELECT " + "is_enabled" +
                    " FROM " + "trigger_control" +
                    " WHERE is_enabled = 'true')" +
                    "\tBEGIN INSERT OR REPLACE INTO " + "change_marker" +
                    " (table_name, primary_key_column_name, primary_key_value)" +
                    " VALUES ('" + tableName + "', " +
                    "'" + primaryKeyFieldName + "', " +
                    "NEW." + primaryKeyFieldName +
                    "); END; "
        );
    }
}
