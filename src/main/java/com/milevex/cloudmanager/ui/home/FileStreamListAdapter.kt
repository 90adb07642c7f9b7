/*
 * Binds each JSON file record to a row that shows its display name, its start time and a transfer
 * state read from the shared Constant.sysnRate map, keyed by the record's file_name. A missing key
 * shows the row as waiting. A percent of exactly "100" marks it complete. Any other percent drives
 * the ZebraLoadView as running. isFinishList remembers which positions have already been shown
 * finished, so a later rebind uses a different finish call.
 */
package com.milevex.cloudmanager.ui.home

import android.app.Activity
import android.util.Log
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter
import com.milevex.cloudmanager.ui.manager.view.fileload.ZebraLoadView
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.utils.getDateTime

class FileStreamListAdapter(val activity: Activity, val dataList: ArrayList<JSONObject>) :
    BaseAdapter(activity) {
    /**
     * Positions bound at least once with a "100" percent; bind appends the position each time, so
     * an entry can appear more than once.
     */
    val isFinishList = arrayListOf<Int>()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        var fileName = dataList[position].getString("file_name")
        val loadView = holder.getViewById(R.id.loadView) as ZebraLoadView
        Log.e(
            "TAG",
            "onBindViewHolder: -- position："+position+"  \n是否开始：" + Constant.sysnRate.containsKey(fileName) + "\n数值：" + Constant.sysnRate[fileName]
        )
        (holder.getViewById(R.id.fileName) as TextView).text = dataList[position].getString("file_show_name")
        (holder.getViewById(R.id.runTime) as TextView).text = ""
        (holder.getViewById(R.id.fileTime) as TextView).text =
            getDateTime(dataList[position].getString("start_time"), "yyyy年M月d日 HH:mm")
        // sysnRate values are "<percent>###<seconds>"
        if (Constant.sysnRate.containsKey(fileName)) {
            // Both parts are read by splitting on "###"; a value without that separator, or with a
            // non-numeric second part, throws here or on the next line.
            val syn = Constant.sysnRate[fileName]!!.split("###")[0]
            val number = Constant.sysnRate[fileName]!!.split("###")[1].toLong()
            // This is a string comparison, so a value such as "100.0" falls into the running
            // branch.
            if (syn == "100") {
                (holder.getViewById(R.id.fileState) as TextView).text = "传输完成"
                // The first completed bind of a position plays finishRunning; every later rebind
                // of that position calls onceAgainFinish instead.
                if (!isFinishList.contains(position)){
                    loadView.finishRunning()
                }else{
                    loadView.onceAgainFinish()
                }
                isFinishList.add(position)
            } else {
                (holder.getViewById(R.id.fileState) as TextView).text = "正在传输"
                // Files listed in Constant.sysnedList pass 90f as the second argument, and all
                // others pass 10f.
                if (Constant.sysnedList.contains(fileName)) {
                    // For "45###30" this calls startRunning(30000, 90f, 45f), with the seconds
                    // multiplied into milliseconds.
                    loadView.startRunning(
                        number * 1000,
                        90f,
                        Constant.sysnRate[fileName]!!.split("###")[0].toFloat()
                    )
                } else {
                    loadView.startRunning(
                        number * 1000,
                        10f,
                        Constant.sysnRate[fileName]!!.split("###")[0].toFloat()
                    )
                }

            }
        } else {
            (holder.getViewById(R.id.fileState) as TextView).text = "等待传输"
            // Rows whose file has no entry in sysnRate yet get this waiting state.
            loadView.prepareRunning()
        }
    }

    override fun setItemCount(): Int {
        return dataList.size
    }

    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_file_stream
    }
}
