/*
 * Lays out and toggles rows of choice chips and prepares audio files. setProjectView picks a slot
 * count for setProject, and setIndustry lays out chips from a JSONArray. setClickView and
 * setCodeClickView toggle one selection each and record it in the shared industry and project
 * values. rateMethod files a string per file in sysnRate, and opusForWav decodes an Opus file to
 * PCM and then to WAV beside it.
 */
package com.milevex.cloudmanager.ui.home

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.actions.asc.decoder.DecoderUtil
import com.actions.asc.decoder.PcmToWav
import com.alibaba.fastjson.JSONArray
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.user.Constant.industry
import com.milevex.cloudmanager.user.Constant.project
import com.milevex.cloudmanager.user.Constant.sysnRate

import java.io.File

/**
 * Hides every flag and clears every background, then marks only the last entry of each list; an
 * empty list makes the final get calls throw.
 */
fun setSelected(languageFlagList: ArrayList<TextView>, layoutLanguageList: ArrayList<ConstraintLayout>){
    for (i in 0..languageFlagList.size-1){
        languageFlagList.get(i).visibility = View.GONE
    }
    for (j in 0..layoutLanguageList.size-1){
        layoutLanguageList.get(j).setBackgroundResource(R.drawable.upload_button_nostroke)
    }
    languageFlagList.get(languageFlagList.size-1).visibility = View.VISIBLE
    layoutLanguageList.get(layoutLanguageList.size-1).setBackgroundResource(R.drawable.upload_button)
}

fun setProjectView(dataJsonArr:JSONArray,codeLayoutList:ArrayList<ConstraintLayout>,codeTextList:ArrayList<TextView>){
    // A size n from 1 to 5 gives flag n-1 and shows n chips, so a size of 3 shows chips 0 to 2.
    // Larger arrays use flag 4, so setProject shows four names and "更多" in slot 4.
    when(dataJsonArr.size){
        1->{
            setProject(codeLayoutList, codeTextList, dataJsonArr, 0,"project_name")
        }2->{
        setProject(codeLayoutList, codeTextList, dataJsonArr, 1,"project_name")
    }3->{
        setProject(codeLayoutList, codeTextList, dataJsonArr, 2,"project_name")
    }4->{
        setProject(codeLayoutList, codeTextList, dataJsonArr, 3,"project_name")
    }5->{
        setProject(codeLayoutList, codeTextList, dataJsonArr, 4,"project_name")
    }0->{
        setProject(codeLayoutList, codeTextList, dataJsonArr, 5,"project_name")
    }else->{
        setProject(codeLayoutList, codeTextList, dataJsonArr, 4,"project_name")
    }
    }
}

/**
 * Hides all slots, then shows slots 0 to flag with the key value of the matching array entry; a
 * flag at or past the list size leaves every slot hidden. With five slots and flag 4, slots 0 to 2
 * show names, 3 stays hidden and 4 shows "更多".
 */
fun setIndustry(layoutList:ArrayList<ConstraintLayout>,textList:ArrayList<TextView>,industryArr:JSONArray,flag:Int,key:String){
    for (i in 0..layoutList.size-1){
        layoutList.get(i).visibility = View.GONE
    }
    if (flag<layoutList.size){
        for (i in 0..layoutList.size-1){
            // When flag is the last slot, the slot before it stays hidden and the last one shows "更多"
            if (flag<i ||(flag==layoutList.size-1 &&(i==flag-1))){
            }else{
                layoutList.get(i).visibility = View.VISIBLE
                if (flag==layoutList.size-1 &&(i==flag)){
                    textList.get(i).text = "更多"
                }else{
                    textList.get(i).text = industryArr.getJSONObject(i).getString(key)
                }
            }
        }
    }
}

fun setProject(layoutList:ArrayList<ConstraintLayout>,textList:ArrayList<TextView>,industryArr:JSONArray,flag:Int,key:String){
    for (i in 0..layoutList.size-1){
        layoutList.get(i).visibility = View.GONE
    }
    if (flag<layoutList.size){
        for (i in 0..layoutList.size-1){
            if (flag<i){
                break
            }else{
                layoutList.get(i).visibility = View.VISIBLE
                textList.get(i).text = industryArr.getJSONObject(i).getString(key)
            }
        }
    }
    // Whenever flag is 4, slot 4 is forced visible with "更多", replacing the fifth name; this needs
    // at least five slots.
    if (flag==4){
        layoutList.get(4).visibility = View.VISIBLE
        textList.get(4).text = "更多"
    }
}

fun setClickView(
    layoutList: ArrayList<ConstraintLayout>,
    textList: ArrayList<TextView>,
    flagList: ArrayList<TextView>,
    flag: Int,
    codeLayoutList: ArrayList<ConstraintLayout>,
    codeflagList: ArrayList<TextView>
){
    // The tapped slot is skipped here so that the toggle below decides its look.
    for (i in 0..layoutList.size-1){
        if (i == flag){

        }else{
            layoutList.get(i).setBackgroundResource(R.drawable.upload_button_nostroke)
            flagList.get(i).visibility = View.GONE
        }

    }
    for (j in 0..codeLayoutList.size-1){
        codeLayoutList.get(j).setBackgroundResource(R.drawable.upload_button_nostroke)
        codeflagList.get(j).visibility = View.GONE
    }
    // Tapping the industry already selected clears it and hides every project chip; any other tap
    // makes it the selected industry. The project value itself is not reset here.
    if (textList.get(flag).text.toString().equals(industry)){
        for (j in 0..codeLayoutList.size-1){
            codeLayoutList.get(j).visibility = View.GONE
        }
        industry = ""
        layoutList.get(flag).setBackgroundResource(R.drawable.upload_button_nostroke)
        flagList.get(flag).visibility = View.GONE
    }else{
        industry = textList.get(flag).text.toString()
        layoutList.get(flag).setBackgroundResource(R.drawable.upload_button)
        flagList.get(flag).visibility = View.VISIBLE
    }
}

fun setCodeClickView(layoutList: ArrayList<ConstraintLayout>,
                             textList: ArrayList<TextView>,
                             flagList: ArrayList<TextView>,
                             flag: Int){
    for (i in 0..layoutList.size-1){
        if (i == flag){

        }else{
            layoutList.get(i).setBackgroundResource(R.drawable.upload_button_nostroke)
            flagList.get(i).visibility = View.GONE
        }
    }
    // Same toggle as setClickView, applied to the shared project value: a second tap on the
    // selected chip clears it.
    if (textList.get(flag).text.toString().equals(project)){
        project = ""
        layoutList.get(flag).setBackgroundResource(R.drawable.upload_button_nostroke)
        flagList.get(flag).visibility = View.GONE
    }else{
        project = textList.get(flag).text.toString()
        layoutList.get(flag).setBackgroundResource(R.drawable.upload_button)
        flagList.get(flag).visibility = View.VISIBLE
    }
}

fun rateMethod(file: File,filename:String){
    if (file.exists()){
        // Integer division rounds the byte length down to a multiple of 1000. For example, 2500
        // bytes gives 2000 and takes the ">= 5" branch, while a file under 1000 bytes gives 0 and
        // takes the last branch.
        val totalTime = file.length() / 1000 * 1000
        if (totalTime > 2 && totalTime < 5){
            sysnRate.put(filename,"90###30")
        }else if(totalTime >=5){
            sysnRate.put(filename,"90###80")
        }else{
            sysnRate.put(filename,"90###10")
        }
    }
}

fun opusForWav(path: String) {
    try {
        // Both names are made by text replacement, so "a.opus" yields "a.pcm" and "a.wav" in the
        // same folder.
        var pcmFilename = path.replace(".opus",".pcm")
        val wavFilename = pcmFilename.replace(".pcm",".wav")
        val pcmFile = File(pcmFilename)
        val resultFile = File(wavFilename)
        // Removes a leftover PCM and WAV file from an earlier run before decoding writes them again.
        if (pcmFile.exists()) pcmFile.delete()
        if (resultFile.exists()) resultFile.delete()
        val decoderUtil = DecoderUtil()
        // The PCM file is written first because the WAV conversion reads it. Any exception from
        // either step is caught and ignored.
        decoderUtil.decodeFile(path, pcmFilename,1)
        PcmToWav.convertAudioFiles(pcmFilename, wavFilename)
    } catch (e:Exception){

    }
}
