/*
 * Callback that deletes the record file for filename, removes the row at position from mDataArray,
 * and redraws the list adapter.
 */
package com.milevex.cloudmanager.ui.home

class ClearWorkDeleted(private val fragment: FileListFragment,private val filename:String,private val position:Int):(String) -> Unit{
    override fun invoke(it: String) {
        fragment.deleteRecordFile(filename)
        fragment.mDataArray.removeAt(position)
        fragment.mFileListAdapter.notifyDataSetChanged()
    }
}
