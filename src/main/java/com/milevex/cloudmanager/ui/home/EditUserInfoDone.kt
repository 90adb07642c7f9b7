/*
 * Callback that ignores its string argument, shows a fixed short toast on the given context,
 * dismisses the dialog, and then refetches the fragment's list sorted by Constant.sort.
 */
package com.milevex.cloudmanager.ui.home

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

import com.milevex.cloudmanager.user.Constant

class EditUserInfoDone(private val context: Context,private val builder: AlertDialog,private val fragment: FileListFragment):(String) -> Unit{
    override fun invoke(it: String) {
        Toast.makeText(context, "修改文件名成功", Toast.LENGTH_SHORT).show()
        builder.dismiss()
        fragment.getListData(Constant.sort)
    }
}
