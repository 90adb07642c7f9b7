/*
 * Handles taps on the language buttons of the upload bottom sheet. The two fixed buttons store
 * their displayed text in Constant.language and move the highlight and flag to themselves. The
 * extra button opens a pick list built from languageList through the fragment's showPopWindow.
 */
package com.milevex.cloudmanager.ui.home

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.user.Constant

class UploadAnalysisLanguageListener(private val otherLanguageText:TextView,private val otherLanguageFlag:TextView,private val countryLanguageFlag:TextView,private val countryLanguage:ConstraintLayout,private val otherLanguage:ConstraintLayout,private val mBottomSheetPop: PopupWindow,private val fragment: FileListFragment,private val languageList:ArrayList<String>,private val otherLanguageMoreText:TextView,private val languageFlagList:ArrayList<TextView>,private val layoutLanguageList:ArrayList<ConstraintLayout>,private val countryLanguageText:TextView,private val otherLanguageMore:ConstraintLayout,private val otherLanguageMoreFlag:TextView):
    View.OnClickListener {
    override fun onClick(view: View) {
        when (view.id) {
            // Choosing the country language also resets the extra button's label, background and
            // flag, so only this button appears selected.
            R.id.countryLanguage -> {
                Constant.language = countryLanguageText.text.toString()
                otherLanguageMoreText.text = "更多"
                otherLanguage.setBackgroundResource(R.drawable.upload_button_nostroke)
                otherLanguageMore.setBackgroundResource(R.drawable.upload_button_nostroke)
                countryLanguage.setBackgroundResource(R.drawable.upload_button)
                countryLanguageFlag.visibility = View.VISIBLE
                otherLanguageFlag.visibility = View.GONE
                otherLanguageMoreFlag.visibility = View.GONE
            }
            // This branch highlights only the other-language button; the extra button's label,
            // background and flag are left as they are.
            R.id.otherLanguage -> {
                Constant.language = otherLanguageText.text.toString()
                otherLanguageFlag.visibility = View.VISIBLE
                countryLanguageFlag.visibility = View.GONE
                countryLanguage.setBackgroundResource(R.drawable.upload_button_nostroke)
                otherLanguage.setBackgroundResource(R.drawable.upload_button)
            }
            R.id.otherLanguageMore -> {
                // The sheet is dismissed before showPopWindow gets languageList in mode 1, with
                // empty lists for the code arguments, since a language pick does not affect the
                // code buttons.
                mBottomSheetPop.dismiss()
                fragment.showPopWindow(mBottomSheetPop, languageList, otherLanguageMoreText, 1, languageFlagList, layoutLanguageList,ArrayList(),ArrayList())
            }
        }
    }
}
