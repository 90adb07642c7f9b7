/*
 * Holds the file list as LiveData of FileAdapter.DataItem entries, written only through the
 * private _files and exposed read-only as files.
 */
package com.milevex.cloudmanager.ui.files.ui

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.user.data.User

import java.util.ArrayList

class FilesViewModel : ViewModel() {

    private val _files = MutableLiveData<ArrayList<FileAdapter.DataItem>>()
    val files: LiveData<ArrayList<FileAdapter.DataItem>> = _files

    /** 录音列表 */
    fun loadRecordings(context: Context) {
        // loadRecordings reads the current user id and logs this class through DLog.
        var userId = User.getUserId
        DLog.log(this::class.java)


    }





}
