/*
 * On a successful submit, this callback ignores its string argument, closes the bottom sheet,
 * shows a fixed toast and reloads the fragment's list in Constant.sort order.
 */
package com.milevex.cloudmanager.ui.home

import android.widget.PopupWindow

import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.utils.toast

class ConfirmUploadSuccess(private val mBottomSheetPop: PopupWindow,private val fragment: FileListFragment): (String) -> Unit {
    override fun invoke(it: String) {
        mBottomSheetPop.dismiss()
        toast(fragment.requireActivity(), "提交成功")
        fragment.getListData(Constant.sort)
    }
}
