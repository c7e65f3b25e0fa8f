/*
 * Writes parsed rows into an existing table with multi-row "insert or replace" statements of up to
 * bucketSize rows each. insertTableData checks that the table exists. For a full sync it wraps the
 * work in a transaction with the trigger_control flag switched off, and restores the old flag
 * before ending it. Only headers that match a column of the destination table are written; the
 * columns come from an empty probe cursor. Failures are recorded in Settings2 year and label
 * rather than thrown. insertBucket stops as soon as Settings2.getLabel() is non-empty, so the
 * label must be empty before insertion starts.
 */
package app.sync6

import android.content.ContentValues
import android.database.Cursor
import android.util.Base64
import app.result.AppError
import app.result.Settings2
import arrow.core.Either
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteStatement
import org.daldanex.ncd.sync_agent.models.QueryAndData
import sync.agent.ElementIterator
import sync.agent.ErrorCode
import sync.agent.SyncConfig
import sync.agent.SyncErrorOperation
import sync.agent.SyncLogField
import sync.agent.SyncManager
import sync.agent.SyncStep

class SyncDataWriter(dbInstance: SQLiteDatabase, private val syncType: Long) {
  private val db: SQLiteDatabase = dbInstance
  
  fun insertTableData(
    tableName: String,
    columnNames: List<String>,
    dataToInsert: List<List<String>>,
    bucketSize: Int,
    partitionIndex: String,
  ) {
    // The starting bucket number and the two-digit partition are only used to build error keys.
    val bucketNum = Integer.parseInt(SyncConfig.DEFAULT_NUMBER.value.toString())
    val partition = SyncManager.formatTwoDigits(Integer.parseInt(partitionIndex))
    "insertTableData: $tableName".log
    // A table missing from sqlite_master is skipped with no error recorded, unless the lookup
    // itself fails.
    if (tableExists(tableName)) {
      var oldTriggerFlag = "false"
      if (syncType == SyncManager.syncTypeFull) {
        startTransaction()
        // The flag is read inside the transaction and switched off only when it was "true"; the
        // finally block writes the saved value back before the transaction ends.
        oldTriggerFlag = getTriggerControlFlag(syncType)
        if (oldTriggerFlag == "true") {
          updateTriggerControl("false")
        }
      }
      try {
        //select query to fetch column list.
        val mCursor = db.rawQuery("SELECT * FROM $tableName LIMIT 0", null)
        try {
          val valuesIterator = ElementIterator(dataToInsert)
          if (valuesIterator.hasNext()) {
            insertBucket(mCursor, tableName, columnNames, dataToInsert, bucketSize, valuesIterator, partition, bucketNum)
          }
        } finally {
          mCursor.close()
        }
        // insertBucket records its own failures instead of throwing, so this line is also reached
        // after a failed bucket and the earlier buckets are committed. Only an exception here
        // skips it and lets endTransaction roll back.
        if (syncType == SyncManager.syncTypeFull) commitIfActive()
      } catch (e: Exception) {
        "insertTableData: exp ${e.message}".log
        // The key combines the error code, sync type, table id, partition and the starting bucket
        // number prefixed with "_0".
        Settings2.setYear(
          SyncManager.buildErrorKey(
            ErrorCode.DB_INSERTION.label.toString(),
            syncType,
            getTableId(tableName),
            partition,
            "_0$bucketNum",
          )
        )
        Settings2.setLabel(e.message.toString())
      } finally {
        if (syncType == SyncManager.syncTypeFull) {
          updateTriggerControl(oldTriggerFlag)
          endTransactionIfActive()
        }
      }
    }
  }

  private fun startTransaction() {
    db.beginTransaction()
    "startTransaction: in txn ${db.inTransaction()}".log
  }

  /**
   * Only marks the transaction successful; the commit happens when endTransactionIfActive ends it.
   */
  private fun commitIfActive() {
    if (db.inTransaction()) {
      db.setTransactionSuccessful()
    }
  }

  private fun endTransactionIfActive() {
    if (db.inTransaction()) {
      db.endTransaction()
    }
  }

  /**
   * Builds the comma separated column list (type "column") or a row of "?" placeholders
   * together with its values (type "row"), keeping only the headers present in [mCursor].
   */
  private fun buildQuery(mCursor: Cursor, headers: List<String>, values: List<Any>, type: String): QueryAndData {
    // For example, headers [id, x, name] against a table with columns id and name give "id,name"
    // and data [[id, name]] for type "column". For values [1, 9, a] and type "row" they give "?,?"
    // and data [[1, a]]. Each value is taken at the header's first position in headers, and
    // headers are matched trimmed but written as given.
    var query = StringBuffer()
    val data = mutableListOf<MutableList<Any>>()
    val pstmtVal = mutableListOf<Any>()
    try {
      val headerIterator = ElementIterator(headers)
      while (headerIterator.hasNext()) {
        var header = headerIterator.next() as String
        if (mCursor.getColumnIndex(header.trim()) != -1) {
          if (type == "row") {
            pstmtVal += values[headers.indexOf(header)]
            header = "?"
          } else {
            pstmtVal += header
          }
          query.apply { if (query.isNotEmpty()) append(",").append(header) else append(header) }
        }
      }
      data += pstmtVal
    } catch (e: Exception) {
      "formQuery: ${e.message}".log
      Settings2.setYear(ErrorCode.FORMING_QUERY.label.toString() + "_" + syncType)
      Settings2.setLabel(e.message.toString())
    }
    return QueryAndData(query, data)
  }

  /**
   * Consumes up to bucketSize rows from the shared iterator, one "(?,...)" group per row, with one
   * list of values per row in data. With two columns, bucketSize 2 and three remaining rows, it
   * returns "(?,?),(?,?)" and leaves the third row for the next bucket.
   */
  private fun buildValuesQuery(
    mCursor: Cursor,
    headers: List<String>,
    bucketSize: Int,
    valuesIterator: ElementIterator,
  ): QueryAndData {
    var query = StringBuffer()
    var data = mutableListOf<MutableList<Any>>()
    var no = 0
    try {
      while (no < bucketSize && valuesIterator.hasNext()) {
        val row = valuesIterator.next() as List<Any>
        val querydata = buildQuery(mCursor, headers, row, "row")
        query.apply { if (query.isNotEmpty()) append(",").append("(").append(querydata.query).append(")") else append("(").append(querydata.query).append(")") }
        data += querydata.dataToInsert[0]
        no++
      }
      mCursor.close()
    } catch (e: Exception) {
      "formValuesQuery: ${e.message}".log
      Settings2.setYear(ErrorCode.FORMING_VALUES_QUERY.label.toString() + "_" + syncType)
      Settings2.setLabel(e.message.toString())
    }
    return QueryAndData(query, data)
  }

  /**
   * pstmtValues holds the written column names. Each row's values are taken in that column order,
   * and the parameter index carries across rows, so parameters 1 to rows times columns line up
   * with the placeholders.
   */
  private fun bindValues(pstmtValues: MutableList<Any>, values: MutableList<MutableList<Any>>, pstmt: SQLiteStatement) {
    try {
      // To store the index to bind and where the values are starting from
      var index = 0
      val rowIterator = ElementIterator(values)
      while (rowIterator.hasNext()) {
        val value = rowIterator.next() as List<Any>
        val colIterator = ElementIterator(pstmtValues)
        while (colIterator.hasNext()) {
          val col = colIterator.next()
          val posValue = value[pstmtValues.indexOf(col)]
          index = bindValue(pstmt, index, col as String, posValue)
        }
      }
    } catch (e: Exception) {
      "bindVariablesFromArray: ${e.message}".log
      Settings2.setYear(ErrorCode.DATA_BINDING.label.toString() + "_" + syncType)
      Settings2.setLabel(e.message.toString())
    }
  }

  /**
   * Returns the last index bound; each branch pre-increments because statement parameters start at
   * 1. The string "[NULL]" binds SQL NULL, and a non-empty value in a column named photo is
   * Base64-decoded into a blob. Booleans bind as "true" or "false", and null or any other type
   * binds NULL.
   */
  private fun bindValue(pstmt: SQLiteStatement, index: Int, colNameandType: String, `object`: Any?): Int {
    var parameterIndex = index
    try {
      if (`object` is String) {
        if (colNameandType == "photo" && `object`.length > 0 && `object` != "[NULL]") {
          val buf = Base64.decode(`object`, Base64.DEFAULT)
          pstmt.bindBlob(++parameterIndex, buf)
        } else if (`object` == "[NULL]") {
          pstmt.bindNull(++parameterIndex)
        } else {
          pstmt.bindString(++parameterIndex, `object`)
        }
      } else if (`object` is Int) {
        pstmt.bindLong(++parameterIndex, `object`.toLong())
      } else if (`object` is Long) {
        pstmt.bindLong(++parameterIndex, `object`)
      } else if (`object` is Double) {
        pstmt.bindDouble(++parameterIndex, `object`)
      } else if (`object` is Boolean) {
        pstmt.bindString(++parameterIndex, `object`.toString())
      } else {
        pstmt.bindNull(++parameterIndex)
      }
    } catch (e: Exception) {
      Settings2.setYear(ErrorCode.DATA_BINDING.label.toString() + "_" + syncType)
      Settings2.setLabel(e.message.toString())
    }
    return parameterIndex
  }

  /**
   * Builds a short table id from sync_table_list, or "00aa" if the table is not listed.
   */
  private fun getTableId(tableName: String): String {
    // Yields a two-digit id followed by the first two and last two characters of the name, so id 7
    // and table "orders" give "07orrs"; with several matching rows the last one wins.
    var tableId = ""
    val tableIdQuery = ("SELECT case when table_id<10 then ('0'||cast(table_id as char)) else cast(table_id as char) end"
        + " || table_info from (select table_id, substr(table_name, 1, 2) || substr(table_name, -2)  table_info from "
        + "sync_table_list where table_name=?)")
    val cursor = db.rawQuery(tableIdQuery, arrayOf(tableName))
    if (cursor.moveToFirst()) {
      do {
        tableId = cursor.getString(0)
      } while (cursor.moveToNext())
    } else {
      tableId = "00aa"
    }
    cursor.close()
    return tableId
  }

  /**
   * Inserts [bucketSize] rows into the table in a single insert statement.
   * If more rows are remaining after this insert, it recursively calls itself.
   */
  private fun insertBucket(
    mCursor: Cursor,
    tableName: String,
    headers: List<String>,
    dataList: List<List<String>>,
    bucketSize: Int,
    valuesIterator: ElementIterator,
    partitionIndex: String,
    bucketNum: Int,
  ) {
    "insertBucketData: tbl: ${tableName} col: ${headers.size} data: ${dataList.size}".log
    "insertBucketData: tbl: $tableName bucket num $bucketNum col: $headers ".log
    // Each call writes one bucket and bumps bucketNum for the next. So 250 rows with bucketSize
    // 100 become statements of 100, 100 and 50 rows at recursion depth three.
    try {
      var query = StringBuffer("insert or replace into $tableName(")
      val queryData = buildQuery(mCursor, headers, emptyList(), "column")
      // A non-empty label, including one left over from earlier, stops the insert before anything
      // is executed.
      if (Settings2.getLabel().isNotEmpty()) return

      val valuesData = buildValuesQuery(mCursor, headers, bucketSize, valuesIterator)
      if (Settings2.getLabel().isNotEmpty()) return

      query.append(queryData.query).append(") values").append(valuesData.query)
      "insertBucketData: $tableName $query".log
      val pstmt = db.compileStatement(query.toString())
      try {
        bindValues(queryData.dataToInsert[0], valuesData.dataToInsert, pstmt)
        if (Settings2.getLabel().isNotEmpty()) return

        //real query execution
        pstmt.execute()
      } finally {
        pstmt.close()
      }

      // Recursively call itself to insert the next bucket, if required
      if (valuesIterator.hasNext()) {
        insertBucket(mCursor, tableName, headers, dataList, bucketSize, valuesIterator, partitionIndex, bucketNum.inc())
      }
    } catch (e: Exception) {
      "insertBucketData: exp ${e.message} $tableName".log
      Settings2.setYear(
        SyncManager.buildErrorKey(
          ErrorCode.DB_INSERTION.label.toString(),
          syncType,
          getTableId(tableName),
          partitionIndex,
          SyncManager.formatTwoDigits(bucketNum),
        )
      )
      Settings2.setLabel(e.message.toString())
      "insertBucketData: Error ${Settings2.getYear()} ${Settings2.getLabel()}".log
    }
  }
  
  /**
   * Reads is_enabled from every trigger_control row and keeps the last, or "false" when the table
   * is empty or the query fails; syncType only feeds the error code.
   */
  fun getTriggerControlFlag(syncType: Long): String {
    var flag = "false"
    try {
      val triggerCursor = db.query(
        "trigger_control",
        arrayOf("is_enabled"),
        null,
        null,
        null,
        null,
        null,
      )
      if (triggerCursor.moveToFirst()) {
        do {
          flag = triggerCursor.getString(0)
        } while (triggerCursor.moveToNext())
      }
      triggerCursor.close()
      "getTriggerControlFlag: $flag".log
    } catch (e: Exception) {
      "getTriggerControlFlag: exp ${e.message}".log
      Settings2.setYear(ErrorCode.WHILE_CHECKING_TRIGGER_CONTROL_FLAG.label.toString() + "_" + syncType)
      Settings2.setLabel(e.message.toString())
    }
    "getTriggerControlFlag: $flag".log
    return flag
  }
  
  // Function to update the trigger control table
  fun updateTriggerControl(flag: String) {
    "updateTriggerControl: $flag".log
    // Sets is_enabled on every row; failures are only printed and logged, not recorded in
    // Settings2.
    try {
      val contentValues = ContentValues()
      contentValues.put("is_enabled", flag)
      val update = db.update("trigger_control", contentValues, null, null)
      "updateTriggerControl: update $update".log
    } catch (e: Exception) {
      e.printStackTrace()
      "updateTriggerControl: exp ${e.message}".log
    }
  }
  
  /**
   * Checks if the specified table exists in the database.
   * @return `true` if the table exists, `false` otherwise
   */
  private fun tableExists(tbl: String): Boolean {
    "checkIfTableExistsInDB: $tbl".log
    // For a full sync the lookup runs in its own transaction, which ends before insertTableData
    // starts its own; the early return still reaches the finally block and ends it.
    if (syncType == SyncManager.syncTypeFull) db.beginTransaction()
    try {
      db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tbl))?.let {
        if (it.count > 0) {
          it.close()
          return true
        }
        it.close()
      }
      if (syncType == SyncManager.syncTypeFull) db.setTransactionSuccessful()
    } catch (e: Exception) {
      "checkIfTableExistsInDB: exp ${e.message}".log
      Settings2.setYear(ErrorCode.WHILE_CHECKING_TABLE_NAME.label.toString() + "_" + syncType)
      Settings2.setLabel(e.message.toString())
    } finally {
      if (syncType == SyncManager.syncTypeFull) db.endTransaction()
    }
    return false
  }
  
  //get sync direction of given table
  fun getSyncDirection(tableName: String): Either<AppError, String> {
    // Returns the direction of the last matching row, or an empty string when the table is not
    // listed; any exception becomes an AppError.DBError on the left.
    return Either.catch {
      var type = ""
      val cursor = db.query("sync_table_list", arrayOf("sync_direction"), "table_name=?", arrayOf(tableName), null, null, null, null)
      if (cursor.moveToFirst()) {
        do {
          type = cursor.getString(0)
        } while (cursor.moveToNext())
      }
      cursor.close()
      
      "getSyncDirection: $tableName $type".log
      type
    }.mapLeft { error ->
      AppError.DBError(SyncErrorOperation.GET_DATA.label, SyncStep.GET_DATA.label, SyncLogField.SYNC_DIRECTION.label, error.message)
    }
  }
}
