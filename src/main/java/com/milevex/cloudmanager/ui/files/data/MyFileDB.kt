package com.milevex.cloudmanager.ui.files.data

import android.content.ContentValues
import android.content.Context

import com.milevex.cloudmanager.common.DBHelper
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.Records

class MyFileDB(context: Context, uid: String) {

  companion object {
    private const val TABLE_NAME = "recordings"
    private const val COLUMN_NAME_ID = "id"
    private const val COLUMN_NAME_NAME = "name"
    private const val COLUMN_NAME_CREATE_DATE = "createDate"
    private const val COLUMN_NAME_STYLE = "style"
    private const val COLUMN_NAME_STATUS = "status"
    private const val COLUMN_NAME_PATH = "path"
    private const val COLUMN_NAME_PROJECT_ID = "projectId"
    const val DATABASE_VERSION = 2
    val DATABASE_NAME = "_recordings.db"
    /**
     * id is the TEXT PRIMARY KEY, so a second row with the same id is rejected. Status and style
     * are INTEGER columns.
     */
    const val SQL_CREATE_ENTRIES =
      "CREATE TABLE IF NOT EXISTS $TABLE_NAME ($COLUMN_NAME_ID TEXT PRIMARY KEY, $COLUMN_NAME_NAME TEXT, $COLUMN_NAME_CREATE_DATE TEXT, $COLUMN_NAME_PROJECT_ID TEXT, $COLUMN_NAME_PATH TEXT, $COLUMN_NAME_STATUS INTEGER, $COLUMN_NAME_STYLE INTEGER)"
    const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS $TABLE_NAME"

  }

  // One database file per user
  private val helper = DBHelper(context, uid + DATABASE_NAME, DATABASE_VERSION, SQL_CREATE_ENTRIES, SQL_DELETE_ENTRIES)

  /**
   * Returns false when SQLite rejects the row, for example on a duplicate id, because insert then
   * yields -1.
   */
  fun insert(recording: Records): Boolean {
    // Create a new map of values, where column names are the keys
    val values = ContentValues()
    values.put(COLUMN_NAME_ID, recording.id)
    values.put(COLUMN_NAME_NAME, recording.name)
    values.put(COLUMN_NAME_CREATE_DATE, recording.createDate)
    values.put(COLUMN_NAME_PROJECT_ID, recording.projectId)
    values.put(COLUMN_NAME_STYLE, recording.style)
    values.put(COLUMN_NAME_STATUS, recording.status)
    values.put(COLUMN_NAME_PATH, recording.path)
    // Constant.mark is cleared before the insert, so it is reset even when the insert fails.
    Constant.mark = ""

    val id = helper.writableDatabase.insert(TABLE_NAME, null, values)

    return id != -1L
  }

  fun close() {
    helper.close()
  }

  /**
   * Returns only style 0 or 1 rows, at most 10. status and path are not read here, so Records gets
   * five arguments.
   */
  fun selectAll(): ArrayList<Records> {
    val list = ArrayList<Records>()
    val cursor = helper.readableDatabase.query(
      TABLE_NAME,   // The table to query
      null,             // The array of columns to return (pass null to get all)
      "$COLUMN_NAME_STYLE = 0 or $COLUMN_NAME_STYLE= 1",              // The columns for the WHERE clause
      null,          // The values for the WHERE clause
      null,              // don't group the rows
      null,               // don't filter by row groups
      "$COLUMN_NAME_NAME desc",               // The sort order
      "10"               // The row limit
    )
    while (cursor.moveToNext()) {
      // A missing column throws IllegalArgumentException. Only that row is skipped and the loop
      // carries on.
      try {
        val id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ID))
        val name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_NAME))
        val createDate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATE_DATE))
        val projectId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PROJECT_ID))
        val style = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_STYLE))
        list.add(Records(id, name, createDate, projectId, style))
      }catch (e:IllegalArgumentException){
        e.printStackTrace()
      }
    }
    cursor.close()
    return list
  }

  /**
   * Looks up an exact name through a bound argument and returns at most 10 rows.
   */
  fun selectAllRecord(filename: String): ArrayList<Records> {
    val list = ArrayList<Records>()
    val cursor = helper.readableDatabase.query(
      TABLE_NAME,   // The table to query
      null,             // The array of columns to return (pass null to get all)
      "$COLUMN_NAME_NAME = ?",              // The columns for the WHERE clause
      arrayOf(filename),          // The values for the WHERE clause
      null,              // don't group the rows
      null,               // don't filter by row groups
      "$COLUMN_NAME_NAME desc",               // The sort order
      "10"               // The row limit
    )
    while (cursor.moveToNext()) {
      try {
        val id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ID))
        val name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_NAME))
        val createDate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATE_DATE))
        val projectId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PROJECT_ID))
        val style = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_STYLE))
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_STATUS))
        val path = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PATH))
        list.add(Records(id, name, createDate, projectId, style,status,path))
      }catch (e:IllegalArgumentException){
        e.printStackTrace()
      }
    }
    cursor.close()
    return list
  }

  /**
   * Keeps rows whose path is non-empty, whose status is 0, 1, 2, 3 or 7, and whose style is 0 or
   * 2. length() of a NULL path is NULL, so those rows are excluded. Returns up to 100 rows, with
   * the largest createDate text first.
   */
  fun selectSysn(): ArrayList<Records> {
    val list = ArrayList<Records>()
    val cursor = helper.readableDatabase.query(
      TABLE_NAME,   // The table to query
      null,             // The array of columns to return (pass null to get all)
      "length($COLUMN_NAME_PATH)>0 and ($COLUMN_NAME_STATUS = 1 or $COLUMN_NAME_STATUS = 2 or $COLUMN_NAME_STATUS = 3 or $COLUMN_NAME_STATUS = 7 or $COLUMN_NAME_STATUS = 0) and ($COLUMN_NAME_STYLE = 0 or $COLUMN_NAME_STYLE = 2)",              // The columns for the WHERE clause
      null,          // The values for the WHERE clause
      null,              // don't group the rows
      null,               // don't filter by row groups
      "$COLUMN_NAME_CREATE_DATE desc",               // The sort order
      "100"               // The row limit
    )

    while (cursor.moveToNext()) {
      try {
        val id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ID))
        val name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_NAME))
        val createDate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATE_DATE))
        val projectId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PROJECT_ID))
        val style = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_STYLE))
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_STATUS))
        val path = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PATH))
        list.add(Records(id, name, createDate, projectId, style,status,path))
      }catch (e:IllegalArgumentException){
        e.printStackTrace()
      }
    }
    cursor.close()

    return list
  }

  /**
   * Marks the row with style 2 and leaves it in the table. selectAll then omits the row, but
   * selectSysn still returns it.
   */
  fun deleteVoice(vid: String) {
    val db = helper.readableDatabase

    val cv = ContentValues()
    cv.put(COLUMN_NAME_STYLE, 2)

    val whereClause = "$COLUMN_NAME_ID = ?"
    val whereArgs = listOf(vid).toTypedArray()
    db.update(TABLE_NAME, cv, whereClause, whereArgs)
  }

  /**
   * Matches on the name column, not id, so every row with that name changes.
   */
  fun updateRecordStatus(name: String, status: Int) {
    val db = helper.readableDatabase

    val cv = ContentValues()
    cv.put(COLUMN_NAME_STATUS, status)

    val whereClause = "$COLUMN_NAME_NAME = ?"
    val whereArgs = listOf(name).toTypedArray()
    db.update(TABLE_NAME, cv, whereClause, whereArgs)
  }

  /**
   * Matches by name like updateRecordStatus and sets status and path in one update.
   */
  fun updateRecordPathStatus(name: String, status: Int,path:String) {
    val db = helper.readableDatabase

    val cv = ContentValues()
    cv.put(COLUMN_NAME_STATUS, status)
    cv.put(COLUMN_NAME_PATH, path)

    val whereClause = "$COLUMN_NAME_NAME = ?"
    val whereArgs = listOf(name).toTypedArray()
    db.update(TABLE_NAME, cv, whereClause, whereArgs)
  }
  /**
   * Sets status to newStatus on rows whose status equals oldStatus. For example,
   * updateVoice("5", "1") moves every status-1 row to 5. The text values are converted by the
   * INTEGER column affinity.
   */
  fun updateVoice(newStatus: String, oldStatus: String) {
    val db = helper.readableDatabase

    val cv = ContentValues()
    cv.put(COLUMN_NAME_STATUS, newStatus)

    val whereClause = "$COLUMN_NAME_STATUS = ?"
    val whereArgs = listOf(oldStatus).toTypedArray()
    db.update(TABLE_NAME, cv, whereClause, whereArgs)
  }

  /**
   * Removes every row with this name outright, unlike deleteVoice, which only re-marks style.
   */
  fun deleteRecordForName(filename: String) {
    val db = helper.readableDatabase

    val whereClause = "$COLUMN_NAME_NAME = ?"
    val whereArgs = listOf(filename).toTypedArray()
    db.delete(TABLE_NAME, whereClause, whereArgs)

  }
  /**
   * Returns status-5 rows with a non-empty path, of any style. The sort is by name descending and
   * the limit is 100 rows.
   */
  fun selectAllForStatus(): ArrayList<Records> {
    val list = ArrayList<Records>()
    val cursor = helper.readableDatabase.query(
      TABLE_NAME,   // The table to query
      null,             // The array of columns to return (pass null to get all)
      "length($COLUMN_NAME_PATH)>0 and $COLUMN_NAME_STATUS = 5",              // The columns for the WHERE clause
      null,          // The values for the WHERE clause
      null,              // don't group the rows
      null,               // don't filter by row groups
      "$COLUMN_NAME_NAME desc",               // The sort order
      "100"               // The row limit
    )

    while (cursor.moveToNext()) {
      try {
        val id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ID))
        val name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_NAME))
        val createDate = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATE_DATE))
        val projectId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PROJECT_ID))
        val style = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_STYLE))
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_STATUS))
        val path = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_PATH))
        list.add(Records(id, name, createDate, projectId, style,status,path))
      }catch (e:IllegalArgumentException){
        e.printStackTrace()
      }
    }
    cursor.close()

    return list
  }

}
