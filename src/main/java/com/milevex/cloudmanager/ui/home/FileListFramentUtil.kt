/*
 * Drives the status banner and the recording header from shared values in Constant and from the
 * state of the ZebraTabLayoutInstance singleton. setStatusBar turns transfer counters into a
 * progress alert on that singleton. setTopStatus stamps a fresh recordTime and fills topView for
 * the current recording state. setTopRecordStatus redraws topView from the stored recordTime, so
 * it shows the time of the last setTopStatus call.
 */
package com.milevex.cloudmanager.ui.home

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.formatSecondsToHM
import com.milevex.cloudmanager.ui.manager.ZebraTabLayoutInstance
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout
import com.milevex.cloudmanager.user.Constant.blueFileName
import com.milevex.cloudmanager.user.Constant.encodeFinish
import com.milevex.cloudmanager.user.Constant.isConnect
import com.milevex.cloudmanager.user.Constant.recordTime
import com.milevex.cloudmanager.user.Constant.sysnFinish
import com.milevex.cloudmanager.user.Constant.topView
import com.milevex.cloudmanager.user.Constant.total
import com.milevex.cloudmanager.user.Constant.totalDuration
import com.milevex.cloudmanager.utils.getDateTime

fun setStatusBar(status: Int) {
    if (status == 0){
        // Progress counts finished syncs plus finished encodes while connected, and only finished
        // encodes otherwise. For example, connected with sysnFinish 2, encodeFinish 3 and total 6
        // gives 5, which is below 6, so the 5L alert reads 5/6 with the remaining time taken from
        // totalDuration.
        val progress = if (isConnect) sysnFinish + encodeFinish else encodeFinish
        if (progress >= total) {
            ZebraTabLayoutInstance.get().alertViewSetting(
                6L,
                "已完成所有传输任务（$total/$total）",
                ""
            )
        } else {
            ZebraTabLayoutInstance.get().alertViewSetting(
                5L,
                "正在传输并处理录音（${progress}/$total）",
                "预计剩余${formatSecondsToHM(totalDuration)}"
            )
        }
    } else {
        val progress = if (isConnect) sysnFinish + encodeFinish else encodeFinish
        if (progress >= total) {
            ZebraTabLayoutInstance.get().alertViewSetting(
                6L,
                "已完成所有传输任务（$total/$total）",
                ""
            )
        } else {
            ZebraTabLayoutInstance.get().alertViewSetting(
                5L,
                "正在传输并处理录音（${progress}/$total）",
                "预计剩余${formatSecondsToHM(totalDuration)}"
            )
        }
    }
}

/**
 * Only the PAUSE and CONTINUE states change topView; in any other state it is left as it was.
 */
fun setTopStatus() {
    if (ZebraTabLayoutInstance.get().state == ZebraTabLayout.PAUSE) {
        topView.visibility = View.VISIBLE
        // The current time is formatted and kept in the shared recordTime, which
        // setTopRecordStatus shows again later. The CONTINUE branch updates it too but does not
        // write it to fileTime.
        recordTime = getDateTime(System.currentTimeMillis().toString(),"yyyy年M月d日 HH:mm")
        topView.findViewById<TextView>(R.id.fileName).text = blueFileName
        topView.findViewById<TextView>(R.id.runBoolean).text = "录音中..."
        topView.findViewById<Button>(R.id.btnView).text = "暂停录音"
        topView.findViewById<TextView>(R.id.fileTime).text = recordTime
    } else if (ZebraTabLayoutInstance.get().state == ZebraTabLayout.CONTINUE) {
        topView.visibility = View.VISIBLE
        recordTime = getDateTime(System.currentTimeMillis().toString(),"yyyy年M月d日 HH:mm")
        topView.findViewById<TextView>(R.id.fileName).text = blueFileName
        topView.findViewById<TextView>(R.id.runBoolean).text = "暂停中..."
        topView.findViewById<Button>(R.id.btnView).text = "继续录音"
    }
}

/**
 * Unlike setTopStatus, this keeps the existing recordTime, and in the PAUSE state it leaves the
 * button text unchanged.
 */
fun setTopRecordStatus() {
    if (ZebraTabLayoutInstance.get().state == ZebraTabLayout.PAUSE) {
        topView.visibility = View.VISIBLE
        topView.findViewById<TextView>(R.id.fileName).text = blueFileName
        topView.findViewById<TextView>(R.id.runBoolean).text = "录音中..."
        topView.findViewById<TextView>(R.id.fileTime).text = recordTime
    } else if (ZebraTabLayoutInstance.get().state == ZebraTabLayout.CONTINUE) {
        topView.visibility = View.VISIBLE
        topView.findViewById<TextView>(R.id.fileName).text = blueFileName
        topView.findViewById<TextView>(R.id.runBoolean).text = "暂停中..."
        topView.findViewById<TextView>(R.id.fileTime).text = recordTime
        topView.findViewById<Button>(R.id.btnView).text = "重新录音"
    }
}
