/*
 * Opens a named SQLite database set up by two SQL strings from the caller: the create statement
 * runs on first creation, and on a version change the delete statement runs before the create
 * statement runs again.
 */
package com.milevex.cloudmanager.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(
    context: Context,
    name: String,
    version: Int,
    private val createVOICESQL: String,
    private val deleteVOICESQL: String
) :
    SQLiteOpenHelper(context, name, null, version) {

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createVOICESQL)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.let {
            it.execSQL(deleteVOICESQL)
        }
        onCreate(db)
    }
}
