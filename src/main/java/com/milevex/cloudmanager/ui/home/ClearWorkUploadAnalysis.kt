/*
 * Callback that passes its message string unchanged to the fragment's UploadAnalysis method.
 */
package com.milevex.cloudmanager.ui.home

class ClearWorkUploadAnalysis(private val fragment: FileListFragment):(String) -> Unit{
    override fun invoke(msg: String) {
        fragment.UploadAnalysis(msg)
    }
}
