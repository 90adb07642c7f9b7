/*
 * Defines the schema of a per-user SQLite log table and hands it to DBHelper. Each user gets a
 * separate database file named by prefixing the user id to a fixed suffix. The create and drop
 * statements built in the companion are passed to the helper together with the version number.
 */
package com.milevex.cloudmanager.sqlitelog

import android.content.Context
import com.milevex.cloudmanager.common.DBHelper

class Log {
    companion object {
        //  数据库名称
        val DATABASE_NAME:String = "_logs.db"
        //  数据库版本
       const val DATABASE_VERSION = 1
        // 数据表
        private const val TABLE_NAME = "log"
        // 数据表中的列
        private const val COLUMN_NAME_ID = "id" // 自增主键id
        private const val COLUMN_NAME_USER_ID = "userid" // 用户id
        private const val COLUMN_NAME_OPERATE_TIME = "operatetime" // 操作时间
        private const val COLUMN_NAME_ACTION = "action" // 操作动作
        /**
         * SQLite has no boolean type, so the upload flag is kept as an INTEGER.
         */
        private const val COLUMN_NAME_IS_UPLOAD = "isupload" // 日志是否已经上传

        // Database creation SQL statement
        // 创建数据表
        const val SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_NAME_USER_ID + " TEXT, " +
                COLUMN_NAME_OPERATE_TIME + " TEXT, " + COLUMN_NAME_ACTION + " TEXT," + COLUMN_NAME_IS_UPLOAD +" INTEGER)"
        // 删除数据表
        const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS $TABLE_NAME"
    }

    private val helper: DBHelper
    constructor(context: Context, uid: String) {
        // Example: uid "42" gives the file name 42_logs.db; an empty uid leaves just the suffix.
        helper = DBHelper(context, uid+ DATABASE_NAME, DATABASE_VERSION, SQL_CREATE_ENTRIES, SQL_DELETE_ENTRIES)
    }

}
