/*
 * Shows one reused popup listing queued encode and sync tasks from Constant.waitEncode and
 * Constant.waitSysn, with a remaining-time label. The class is a process-wide singleton obtained
 * through create(). createFileStreamWindow builds the popup and adapter on first use and only
 * reshows them afterward. notifyDataFileStreamWindow rebuilds the shared list from the same maps
 * and refreshes the label and adapter. clearFileStreamWindow drops the window and adapter so the
 * next create call builds them again.
 */
package com.milevex.cloudmanager.utils.ui.popupwindow

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.formatSecondsToHM
import com.milevex.cloudmanager.ui.home.FileStreamListAdapter
import com.milevex.cloudmanager.user.Constant
import kotlin.LazyThreadSafetyMode

/**
 * 同步和编码任务队列
 */
class FileListPopupWindow private constructor() {
    /**
     * Null until the first createFileStreamWindow and again after clearFileStreamWindow; it
     * decides whether the popup is built or reused.
     */
    private var popupFileStreamWindowManage: PopupWindowManage? = null
    /**
     * The adapter holds this same list, so it is cleared and refilled in place, never replaced.
     */
    private val dataList = arrayListOf<JSONObject>()
    /**
     * Set when the popup content is built; null before that.
     */
    internal var leftDuration: TextView? = null
    internal var streamAdapter: FileStreamListAdapter? = null

    fun createFileStreamWindow(
            activity: Activity,
            showView: View,
            windowReturn: (
                    (PopupWindow) -> Unit
            )? = null
    ) {

        if (popupFileStreamWindowManage == null) {
            dataList.clear()
            streamAdapter = FileStreamListAdapter(activity, dataList)
            // Encode tasks are added before sync tasks, so they appear first; order within each
            // group follows the map's key iteration.
            Constant.waitEncode.keys.forEach { dataList.add(Constant.waitEncode[it]!!) }
            Constant.waitSysn.keys.forEach { dataList.add(Constant.waitSysn[it]!!) }
            popupFileStreamWindowManage =
                    PopupWindowManage(
                            activity,
                            R.layout.popwindow_file_stream,
                            R.dimen.dp_750,
                            R.dimen.dp_1054,
                            true,
                            isFocus = true,
                            isOutside = true,
                            animationStyle = R.style.mydialogstyle,
                            onSetContentView = { popupWindow ->
                                val contentView = this
                                windowReturn?.invoke(popupWindow)
                                val closeView: ImageView = contentView.findViewById(R.id.closeView)
                                closeView.setOnClickListener { popupWindow.dismiss() }
                                val left=contentView.findViewById<TextView>(R.id.left)
                                leftDuration=left
                                val encodeFinish=if(Constant.isConnect)Constant.sysnFinish+Constant.encodeFinish else Constant.encodeFinish
                                if (Constant.totalDuration!=0&&Constant.total!=encodeFinish) {
                                    left.text = "预计剩余"+formatSecondsToHM(Constant.totalDuration)
                                }else{
                                    left.text = ""
                                }
                                val streamListView: RecyclerView =
                                        contentView.findViewById(R.id.streamListView)
                                streamListView.layoutManager = LinearLayoutManager(activity)
                                streamListView.adapter = streamAdapter
                            })
            popupFileStreamWindowManage?.show(
                    true,
                    showView = showView,
                    offsetX = 0,
                    offsetY = 0,
                    gravity = Gravity.BOTTOM
            )
        } else {
            // Later calls only reshow the existing window; the list is not reloaded here, so it
            // shows what the last notify call put in it.
            popupFileStreamWindowManage?.apply {
                show(
                        true,
                        showView = showView,
                        offsetX = 0,
                        offsetY = 0,
                        gravity = Gravity.BOTTOM
                )
            }
        }
    }

    /**
     * 通知资源更新
     */
    fun notifyDataFileStreamWindow(listener: ((ArrayList<JSONObject>) -> Unit)? = null) {
        // The catch absorbs the failure of leftDuration!! when no popup content has been built
        // yet.
        try {
            // Sync completions count as finished work only while connected. For example, with
            // total 5, encodeFinish 3 and sysnFinish 2, being connected gives 5, so the label is
            // blank; disconnected gives 3, so the estimate shows if totalDuration is nonzero.
            val encodeFinish=if(Constant.isConnect)Constant.sysnFinish+Constant.encodeFinish else Constant.encodeFinish
            if (Constant.totalDuration!=0&&Constant.total!=encodeFinish) {
                leftDuration!!.text = "预计剩余"+formatSecondsToHM(Constant.totalDuration)
            }else{
                leftDuration!!.text = ""
            }
        }catch (_:Exception){}
        dataList.clear()
        Constant.waitEncode.keys.forEach { dataList.add(Constant.waitEncode[it]!!) }
        Constant.waitSysn.keys.forEach { dataList.add(Constant.waitSysn[it]!!) }
        // Without a window, the listener is not called and nothing is redrawn.
        if (popupFileStreamWindowManage == null) return
        listener?.invoke(dataList)
        if (streamAdapter == null || popupFileStreamWindowManage?.mPopUpView
                        ?.findViewById<RecyclerView>(R.id.streamListView) == null
        ) {
            return
        }
        // Posting queues notifyDataSetChanged on the list view's UI thread.
        popupFileStreamWindowManage?.mPopUpView?.findViewById<RecyclerView>(R.id.streamListView)
                ?.post { streamAdapter!!.notifyDataSetChanged() }

    }

    /**
     * 清除窗口
     */
    fun clearFileStreamWindow() {
        // Only the references are dropped; the popup is not dismissed here, and dataList keeps its
        // items.
        if (popupFileStreamWindowManage!=null) {
            popupFileStreamWindowManage =null
        }
        if (streamAdapter!=null) {
            streamAdapter=null
        }

    }

    companion object {


        /**
         * Built once, lazily, under a lock; create returns this same instance every time.
         */
        private val instance: FileListPopupWindow by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FileListPopupWindow()
        }


        @Synchronized
        fun create(): FileListPopupWindow {
            return instance
        }
    }
}
