/*
 * Handles taps on the code buttons of the upload bottom sheet. The four fixed buttons pass their
 * zero-based position, 0 to 3, to the fragment's setCodeClickView along with the shared layout,
 * text and flag lists. The extra button either clears an earlier list choice or opens a pick list
 * built from fragment.codeList. Constant.project is the shared value it compares against and
 * resets.
 */
package com.milevex.cloudmanager.ui.home

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.user.Constant

class UploadAnalysisCodeListener(private val codeFourMoreText:TextView,private val fragment: FileListFragment,private val codeLayoutList:ArrayList<ConstraintLayout>,private val codeTextList:ArrayList<TextView>,private val codeFlagList:ArrayList<TextView>,private val codeFourMore:ConstraintLayout,private val codeFourMoreFlag:TextView,private val mBottomSheetPop: PopupWindow):
    View.OnClickListener {
    override fun onClick(view: View) {
        when (view.id) {
            // The first three buttons also reset the extra button's label, so it no longer shows a
            // choice made from the list.
            R.id.codeOne -> {
                codeFourMoreText.text = "更多"
                fragment.setCodeClickView(codeLayoutList, codeTextList, codeFlagList, 0)
            }
            R.id.codeTwo -> {
                codeFourMoreText.text = "更多"
                fragment.setCodeClickView(codeLayoutList, codeTextList, codeFlagList, 1)
            }
            R.id.codeThree -> {
                codeFourMoreText.text = "更多"
                fragment.setCodeClickView(codeLayoutList, codeTextList, codeFlagList, 2)
            }
            // Unlike the first three, the fourth button leaves the extra button's label as it is.
            R.id.codeFour -> {
                fragment.setCodeClickView(codeLayoutList, codeTextList, codeFlagList, 3)
            }
            R.id.codeFourMore -> {
                // A label equal to Constant.project means the list choice is still active, so this
                // tap clears it: the project goes back to its default, and the label, background
                // and flag are all restored.
                if (codeFourMoreText.text.toString() == Constant.project) {
                    //操作重置
                    Constant.project = "默认码框"
                    codeFourMoreText.text = "更多"
                    codeFourMore.setBackgroundResource(R.drawable.upload_button_nostroke)
                    codeFourMoreFlag.visibility = View.GONE
                } else {
                    mBottomSheetPop.dismiss()
                    // Otherwise the sheet is dismissed and showPopWindow gets codeList, the label
                    // to fill and mode 2, with empty lists for the last two arguments.
                    fragment.showPopWindow(mBottomSheetPop, fragment.codeList, codeFourMoreText, 2, codeFlagList, codeLayoutList, ArrayList(), ArrayList())

                }
            }
        }
    }
}
