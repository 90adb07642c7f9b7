/*
 * Prepares per-user, per-day folders under the app's external records directory and builds a file
 * path for each new recording. createFilename must return true before setUpRecorder is called,
 * since setUpRecorder reads the lateinit todayFolder. createFilename also stores the context and
 * user id. createFile creates nothing and shows a warning dialog when free space is below
 * WARNING_CAPACITY gigabytes.
 */
package com.milevex.cloudmanager.utils.audio

import android.annotation.SuppressLint
import android.content.Context
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.WARNING_CAPACITY
import com.milevex.cloudmanager.common.dialog
import com.milevex.cloudmanager.common.generateSixDigital
import com.milevex.cloudmanager.common.joinPath
import com.milevex.cloudmanager.common.todayWithYMD
import com.milevex.cloudmanager.common.todayWithYMDHMS
import java.io.File

@SuppressLint("StaticFieldLeak")
object Recorder {
    const val ROOT_DIR = "records"
    const val AUDIO_EXT = "opus"

    lateinit var todayFolder: File
    lateinit var randomDigital:String
    lateinit var audioPath: String
    var context: Context? = null
    private var userId: String? = null

    fun createFilename(context: Context, userId: String): Boolean {
        this.context = context
        this.userId = userId
        // The day folder is named with todayWithYMD's output.
        val file = context.createFile(todayWithYMD(), userId)
        return if (file != null) {
            todayFolder = file
            true
        }else false
    }

    fun setUpRecorder() {
        // Each call overwrites randomDigital and audioPath with new values.
        randomDigital = generateSixDigital().toString()
        // The name is a timestamp followed by the six-digit number, with .opus added after it.
        val filename = todayWithYMDHMS() + randomDigital
        audioPath = todayFolder.joinPath(filename) + ".$AUDIO_EXT"
    }

    fun Context.createFile(dir: String, userId: String): File? {
        val recordsDir = getExternalFilesDir(ROOT_DIR)
        if (recordsDir == null) return null
        // Free space in gigabytes
        if (recordsDir.freeSpace / 1024.0 / 1024.0 / 1024.0 < WARNING_CAPACITY) {
            alarmCapacityShortage()
            return null
        }
        if (!recordsDir.exists()) recordsDir.mkdirs()
        val historyFile = File(recordsDir.joinPath(userId))
        if (!historyFile.exists()) historyFile.mkdirs()
        // listFiles returns null on an I/O error or when the path is not a directory, which leads
        // to the final null.
        historyFile.listFiles()?.let {
            var files = arrayListOf<File>()
            it.forEach { file ->
                if (file.nameWithoutExtension == dir) files.add(file)
            }
            return if (files.isEmpty()) {
                val todayFile = File(historyFile.joinPath(dir))
                if (!todayFile.exists()) todayFile.mkdirs()
                todayFile
            }else {
                // When several entries match, the first in listFiles order is used, and that order
                // is not guaranteed.
                files.first()
            }
        }
        return null
    }

    private fun Context.alarmCapacityShortage() {
        dialog(R.string.capacity_warning_title, R.string.capacity_warning_content, R.string.button_confirm, false, null)
    }
}
