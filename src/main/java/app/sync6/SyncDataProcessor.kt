/*
 * Reads table names from SYNC_TABLE_LIST and turns a newline-separated, pipe-delimited text block
 * into rows that SyncDataWriter inserts. Construction pulls the database, work information and
 * writer from SyncManager, so SyncManager must be configured before an instance is made. No method
 * throws. A failure stores an error code through Settings2.setYear and the exception message
 * through Settings2.setLabel. The two list methods return null on failure, so callers can tell it
 * apart from an empty list.
 */
package app.sync6

import android.database.Cursor
import app.result.Settings2
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.sync_agent.models.WorkInformation
import sync.agent.ElementIterator
import sync.agent.ErrorCode
import sync.agent.SyncManager

class SyncDataProcessor {

    private val db: SQLiteDatabase
    private val workInfo: WorkInformation
    private val dataWriter: SyncDataWriter

    init {
        val syncManager = SyncManager
        db = syncManager.syncListener.syncConfig.dbInstance
        workInfo = syncManager.getWorkInformation()
        // The writer's sync type is SyncManager.syncTypeFull, so the writer's full-sync
        // transaction and trigger handling apply while that value stays the same.
        dataWriter = SyncDataWriter(db,syncManager.syncTypeFull)
    }

    /**
     * Returns a list of tables used for incremental data synchronization.
     *
     * @return A list of table names for incremental data tables, or null if the query fails.
     */
    fun getIncrementalTables(): List<String>? {
        val tablesList = mutableListOf<String>()
        try {
            // Only tables whose direction is exactly 'push+pull' are returned; column 0 is
            // table_name because it is the only selected column.
            val cursor: Cursor = db.rawQuery("select table_name from SYNC_TABLE_LIST where SYNC_DIRECTION in ('push+pull')", null)
            if (cursor.moveToFirst()) {
                do {
                    val nameColIndex: Int = 0
                    cursor.getString(nameColIndex).apply { tablesList += this }
                } while (cursor.moveToNext())
            }
            cursor.close()
            return tablesList
        } catch (e: Exception) {
            e.printStackTrace()
            Settings2.setYear(ErrorCode.WHILE_FETCHING_INCREMENTAL_DATA_TABLES.label.toString())
            Settings2.setLabel(e.message.toString())
            return null
        }
    }
    
    /**
     * Works like getIncrementalTables, but for pull-only tables that are active with a full
     * refresh type, and it records a different error code on failure.
     */
    fun getMetadataTables(): List<String>? {
        val tablesList = mutableListOf<String>()
        try {
            val cursor: Cursor = db.rawQuery("select table_name from sync_table_list where sync_direction ='pull' and sync_status = 'active' and sync_refresh_type='full'", null)
            if (cursor.moveToFirst()) {
                do {
                    val nameColIndex: Int = 0
                    cursor.getString(nameColIndex).apply { tablesList += this }
                } while (cursor.moveToNext())
            }
            cursor.close()
            return tablesList
        } catch (e: Exception) {
            e.printStackTrace()
            Settings2.setYear(ErrorCode.WHILE_FETCHING_META_DATA_TABLES.label.toString())
            Settings2.setLabel(e.message.toString())
            return null
        }
    }

    /**
     * The first line is the header. For example "id|name\n1|a\n\n2" gives columns [id, name] and
     * rows [[1, a], [2, ""]]: empty lines are skipped and short rows are padded with empty
     * strings. Longer rows keep their extra values, which the writer later ignores.
     */
    fun processTableData(tableName: String, tableData: String, type: String, partitionIndex: String = "0") {
        try {
            val rows = tableData.split("\n")
            val columns = rows[0].split("|")
            val dataToInsert = mutableListOf<MutableList<String>>()
            
            val rowsIterator = ElementIterator(rows)
            // skip the header row
            rowsIterator.next()
            while (rowsIterator.hasNext()) {
                val row = rowsIterator.next() as String
                if (row.isNotEmpty()) {
                    val rowData = row.split("|") as MutableList<String>
                    // Ensure rowData has same number of columns
                    while(rowData.size < columns.size) rowData.add("")
                    dataToInsert.add(rowData)
                }
            }
            
            // Any type other than "incremental data" uses the metadata bucket size.
            val bucketSize = when (type) {
                "incremental data" -> workInfo.incrementalBucketSize.toInt()
                else -> workInfo.metadataBucketSize.toInt()
            }
            
            // An explicitly empty partition falls back to "0" because the writer parses it with
            // Integer.parseInt.
            val tablePartitionIndex = partitionIndex.let { if (it.isEmpty()) "0" else it }
            dataWriter.insertTableData(tableName, columns, dataToInsert, bucketSize, tablePartitionIndex)
        } catch (e: Exception) {
            Settings2.setYear(ErrorCode.DATA_STRUCTURING.label.toString())
            Settings2.setLabel(e.message.toString())
        }
    }
}
