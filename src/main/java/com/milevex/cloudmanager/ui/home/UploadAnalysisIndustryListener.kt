/*
 * Handles taps on the industry buttons of the upload bottom sheet. A fixed industry button looks
 * up its displayed name in fragment.industryProjectMap and, if found, rebuilds fragment.projectMap
 * and fragment.codeList from that industry's project array. It then redraws the code buttons
 * through setProjectView and marks the chosen industry through setClickView. The extra industry
 * button either clears an earlier list choice, resetting Constant.industry and Constant.project,
 * or opens a pick list of industryList. The four fixed branches repeat the same steps and differ
 * only in the source text view and the index passed to setClickView.
 */
package com.milevex.cloudmanager.ui.home

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.fastjson.JSONArray
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.user.Constant

class UploadAnalysisIndustryListener(private val industryMoreText:TextView,private val fragment: FileListFragment,private val industryOneText:TextView,private val codeLayoutList:ArrayList<ConstraintLayout>,private val codeTextList:ArrayList<TextView>,private val layoutList:ArrayList<ConstraintLayout>,private val textList:ArrayList<TextView>,private val flagList:ArrayList<TextView>,private val codeFlagList:ArrayList<TextView>,private val industryTwoText:TextView,private val industryThreeText:TextView,private val industryFourText:TextView,private val industryMore:ConstraintLayout,private val industryMoreFlag:TextView,private val mBottomSheetPop: PopupWindow,private val industryList:ArrayList<String>):
    View.OnClickListener {
    override fun onClick(view: View) {
        when (view.id) {
            // The lookup key is the text currently shown on the button, so the project data
            // follows whatever label the view displays.
            R.id.industryOne -> {
                industryMoreText.text = "更多"
                // The containsKey check comes first, so the cast below never sees a missing key; a
                // present value that is not a JSONArray would still throw ClassCastException.
                if (fragment.industryProjectMap.containsKey(industryOneText.text)) {
                    val proArr = fragment.industryProjectMap.get(industryOneText.text) as JSONArray
                    // Both collections are cleared before refilling, so projects from the
                    // previously chosen industry never remain.
                    fragment.projectMap.clear()
                    fragment.codeList.clear()
                    for(index in proArr.indices){
                        val project = proArr.getJSONObject(index)
                        // The first four projects fill the fixed code buttons, so only those from
                        // index 4 on go into codeList for the pick list. For example, six projects
                        // put 6 entries in projectMap but only the names at indices 4 and 5 into
                        // codeList.
                        if(index>=4) {
                            fragment.codeList.add(project.getString("project_name"))
                        }
                        // Every project, fixed or listed, maps its name to its id; a duplicate
                        // name keeps the id of the later entry.
                        fragment.projectMap.put(project.getString("project_name"),project.getIntValue("project_id"))
                    }
                    fragment.setProjectView(proArr,codeLayoutList,codeTextList)
                }
                // The selection highlight is applied even when the industry has no project data,
                // in which case the code buttons keep their previous content.
                fragment.setClickView(layoutList,textList,flagList,0,codeLayoutList,codeFlagList)
            }
            R.id.industryTwo -> {
                industryMoreText.text = "更多"
                if (fragment.industryProjectMap.containsKey(industryTwoText.text)) {
                    val proArr = fragment.industryProjectMap.get(industryTwoText.text) as JSONArray
                    fragment.projectMap.clear()
                    fragment.codeList.clear()
                    for(index in proArr.indices){
                        val project = proArr.getJSONObject(index)
                        if(index>=4){
                            fragment.codeList.add(project.getString("project_name"))
                        }
                        fragment.projectMap.put(project.getString("project_name"),project.getIntValue("project_id"))
                    }
                    fragment.setProjectView(proArr,codeLayoutList,codeTextList)
                }
                fragment.setClickView(layoutList,textList,flagList,1,codeLayoutList,codeFlagList)
            }
            R.id.industryThree -> {
                industryMoreText.text = "更多"
                if (fragment.industryProjectMap.containsKey(industryThreeText.text)) {
                    val proArr = fragment.industryProjectMap.get(industryThreeText.text) as JSONArray
                    fragment.projectMap.clear()
                    fragment.codeList.clear()
                    for(index in proArr.indices){
                        val project = proArr.getJSONObject(index)
                        if(index>=4){
                            fragment.codeList.add(project.getString("project_name"))
                        }
                        fragment.projectMap.put(project.getString("project_name"),project.getIntValue("project_id"))
                    }
                    fragment.setProjectView(proArr,codeLayoutList,codeTextList)
                }
                fragment.setClickView(layoutList,textList,flagList,2,codeLayoutList,codeFlagList)
            }
            // Unlike the first three branches, the fourth leaves the extra button's label as it
            // is.
            R.id.industryFour -> {
                if (fragment.industryProjectMap.containsKey(industryFourText.text)) {
                    val proArr = fragment.industryProjectMap.get(industryFourText.text) as JSONArray
                    fragment.projectMap.clear()
                    fragment.codeList.clear()
                    for(index in proArr.indices){
                        val project = proArr.getJSONObject(index)
                        if(index>=4){
                            fragment.codeList.add(project.getString("project_name"))
                        }
                        fragment.projectMap.put(project.getString("project_name"),project.getIntValue("project_id"))
                    }
                    fragment.setProjectView(proArr,codeLayoutList,codeTextList)
                }
                fragment.setClickView(layoutList,textList,flagList,3,codeLayoutList,codeFlagList)
            }
            R.id.industryMore -> {
                // Every code button loses its highlight and flag before either path below, so no
                // earlier project stays marked.
                for(index in 0 until codeLayoutList.size){
                    codeLayoutList[index].setBackgroundResource(R.drawable.upload_button_nostroke)
                    codeFlagList[index].visibility = View.GONE
                }
                // A label equal to Constant.industry means the list choice is still active, so
                // this tap clears it. Both the industry and project return to their defaults,
                // because a project depends on its industry.
                if (industryMoreText.text.toString() == Constant.industry) {
                    //操作重置
                    Constant.industry = "默认行业"
                    Constant.project = "默认码框"
                    industryMoreText.text = "更多"
                    // With no industry chosen, every code button is hidden.
                    for(index in 0 until codeLayoutList.size){
                        codeLayoutList[index].visibility = View.GONE
                    }
                    industryMore.setBackgroundResource(R.drawable.upload_button_nostroke)
                    industryMoreFlag.visibility = View.GONE
                } else {
                    // Otherwise the sheet is dismissed and showPopWindow gets industryList in mode
                    // 3, along with both the industry and code lists, so that a pick can update
                    // the code buttons as well.
                    mBottomSheetPop.dismiss()
                    fragment.showPopWindow(mBottomSheetPop, industryList, industryMoreText, 3, flagList, layoutList,codeLayoutList,codeTextList)
                }
            }
        }
    }
}
