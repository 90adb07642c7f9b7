/*
 * Binds each object in a fastjson array of recordings to a list row: duration, display name, start
 * date, a press highlight and a tap that opens RecordShowActivity. When state is 3 the row also
 * gets a single action button whose label follows status_en and the shared Constant maps, and
 * pressing it starts an upload, a badge sync over Bluetooth, or a request to the listener. Uploads
 * run on worker threads that update MyFileDB and post messages to the handler, which refreshes the
 * list or shows a toast on the thread that built the adapter. When state is 4 the row shows status
 * text only.
 */
package com.milevex.cloudmanager.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.fastjson.JSONArray
import com.android.origin.framework.network.getJSONArrayItemFields
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter
import com.milevex.cloudmanager.common.formatSecondsToHMS
import com.milevex.cloudmanager.ui.files.RecordShowActivity
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.upload.Uploader
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.BleModel
import com.milevex.cloudmanager.user.blueconnect.Records
import com.milevex.cloudmanager.utils.audio.Recorder
import com.milevex.cloudmanager.utils.getDateTime
import com.milevex.cloudmanager.utils.getDuration
import com.milevex.cloudmanager.utils.ui.popupwindow.PopupWindowCollection
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Rows are read by position straight from mDataArray, so the caller must rebuild or notify the
 * adapter whenever that array changes, or positions captured in the listeners will point at other
 * entries.
 */
class FileListAdapter(
    context: Context,
    listener: Interface,
    private val mDataArray: JSONArray,
    val state: Long,
    val userID: String
) : BaseAdapter(context) {

    // 用于判断长按标记
    @Volatile
    var isDown = false

    /**
     * Every callback leaves the adapter through onWork, and the position argument tells the cases
     * apart: -1 asks for a refresh, -2 reports a tap on the name, and a row index comes with a
     * delete (with file_name) or an analysis request (with an empty name).
     */
    private val mListener: Interface = listener

    // 获取数据库表句柄
    val recordDB: MyFileDB = MyFileDB(context, Constant.userId)

    // 处理子线程发来的消息
    private val handler: Handler = object : Handler() {
        // The no-argument Handler uses the Looper of the thread that built the adapter, so upload
        // callbacks from worker threads reach the listener and Toast on that thread.
        override fun handleMessage(msg: Message) {
            when (msg.what) {

                // 更新调用
                1 -> {
                    // Empty record id and name with position -1 tell the listener to reload; this
                    // is sent only after an upload succeeds and status 5 is stored.
                    mListener.onWork("", "", -1)
                }

                // 上传失败提示
                5 -> {
                    // msg.obj holds the file name followed by the uploader's error text, joined in
                    // the error callback of the upload button.
                    showToast("${msg.obj}上传录音文件失败,请稍后重新上传", Toast.LENGTH_SHORT)
                }
            }
        }
    }

    // 设置 item
    override fun setItemLayout(viewType: Int): Int {
        // Only state 3 uses the layout that has the action button; all other states, including 4,
        // use the other item layout.
        return if (state == 3L) {
            R.layout.item_file_list
        } else {
            R.layout.item_other_file_list
        }
    }

    // 设置 item 数量
    override fun setItemCount(): Int {
        return mDataArray.size
    }

    // 数据绑定
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.run {

            // 录音 时长 模块
            val runTime = getViewById(R.id.runTime) as TextView
            try {
                // An empty file_time means the server has no length yet, so the duration is read
                // from the local encoded file listed in Constant.encodingList for this file_name.
                if (getJSONArrayItemFields(mDataArray, position, "file_time") == "") {
                    runTime.text = getDuration(
                        Constant.encodingList[getJSONArrayItemFields(mDataArray, position, "file_name")]!!
                    ).formatSecondsToHMS()
                } else {
                    // For example, file_time "125" becomes 125 and is formatted by
                    // formatSecondsToHMS.
                    runTime.text = "${getJSONArrayItemFields(mDataArray, position, "file_time")
                        .toInt().formatSecondsToHMS()}"
                }
            } catch (e: Exception) {
                // A missing encodingList entry (the !! throws), an unreadable file or a
                // non-numeric file_time all end here and leave the duration blank.
                runTime.text = ""
            }

            // 录音 名称 模块
            (getViewById(R.id.fileName) as TextView).text =
                getJSONArrayItemFields(mDataArray, position, "file_show_name")

            // 录音 日期 模块
            (getViewById(R.id.fileTime) as TextView).text =
                getDateTime(
                    getJSONArrayItemFields(mDataArray, position, "start_time"),
                    "yyyy年M月d日 HH:mm"
                )

            // Hidden by default; only status 3 in state 3 shows it, and in state 4 only its text
            // is set here.
            val runBoolean = getViewById(R.id.runBoolean) as TextView
            runBoolean.visibility = View.GONE

            // 点击效果
            var lastDownTime: Long = 0L
            // lastDownTime is a local of this bind, so each bind's touch listener keeps its own
            // press time, while isDown is one field shared by all rows.
            val constraint =
                getViewById(com.android.origin.R.id.constraint) as ConstraintLayout

            // 设置背景颜色
            constraint.setBackgroundColor(Color.parseColor("#F5F8FB"))
            // Returning false at the end lets the view go on to handle the click and long click
            // listeners set below.
            constraint.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isDown = true
                        lastDownTime = System.currentTimeMillis()
                        // The highlight is applied only if the finger is still down after 200 ms,
                        // so a quick tap does not flash through this path. The TimerTask runs on
                        // the Timer's own thread, which is why isDown is volatile; the view itself
                        // is changed on the main thread.
                        Timer().schedule(object : TimerTask() {
                            override fun run() {
                                if (isDown) {
                                    v.post { v.setBackgroundColor(Color.parseColor("#FFFFFF")) }
                                }
                            }
                        }, 200L)
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        // A cancelled gesture, such as the list starting to scroll, returns the
                        // row to the resting color at once.
                        v.setBackgroundColor(Color.parseColor("#F5F8FB"))
                        isDown = false
                    }
                    MotionEvent.ACTION_UP -> {
                        isDown = false
                        val now = System.currentTimeMillis()
                        // A tap shorter than 200 ms never saw the delayed highlight, so it is
                        // applied here on release; for example down at 1000 and up at 1120 gives
                        // 120, which is under 200.
                        if (now - lastDownTime < 200) {
                            v.setBackgroundColor(Color.parseColor("#FFFFFF"))
                        }
                    }
                    // Moves leave isDown as it is, so a finger that drifts while held still gets
                    // the delayed highlight.
                    MotionEvent.ACTION_MOVE -> {}

                    else -> isDown = false
                }
                false
            }

            // 点击事件
            constraint.setOnClickListener {
                // Blocks the detail page for state-3 rows whose button shows a disabled 上传, that
                // is, files in sysnList, in uploadedRecordList, or with a visible disabled 上传 left
                // by an earlier bind; the press color is cleared after 200 ms instead.
                if (state == 3L && (getViewById(R.id.button) as MaterialButton).text == "上传"
                    && !(getViewById(R.id.button) as MaterialButton).isEnabled
                    && (getViewById(R.id.button) as MaterialButton).visibility == View.VISIBLE) {
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            constraint.post { constraint.setBackgroundColor(Color.parseColor("#F5F8FB")) }
                        }
                    }, 200L)
                    return@setOnClickListener
                } else {
                    // When the server has no oss_path yet, the local encoded file stands in, with
                    // .opus swapped for .wav; for example "r1.opus" becomes "r1.wav". If no
                    // encoding entry exists either, the empty path is passed on.
                    var tmpOssPath = getJSONArrayItemFields(mDataArray, position, "oss_path")
                    if (tmpOssPath.length <= 0) getJSONArrayItemFields(mDataArray, position, "file_name").let { key ->
                        if (Constant.encodingList.containsKey(key)) {
                            tmpOssPath = Constant.encodingList[key]!!.replace(".opus", ".wav")
                        }
                    }
                    val intent = Intent(context, RecordShowActivity::class.java).also {
                        it.putExtra("oss_path", tmpOssPath)
                        it.putExtra("status", getJSONArrayItemFields(mDataArray, position, "status_en"))
                        it.putExtra("record_id", getJSONArrayItemFields(mDataArray, position, "record_id"))
                        // An explicit userID, such as when another user's records are shown, wins;
                        // an empty one falls back to the signed-in user.
                        if (userID.length > 0) {
                            it.putExtra("user_id", userID)
                        } else {
                            it.putExtra("user_id", Constant.userId)
                        }
                    }
                    context.startActivity(intent)
                }
            }

            when (state) {
                // 未占用录音文件上传
                3L -> {

                    // Long press asks for confirmation; the first callback only restores the row
                    // color, the second hands record_id, file_name and the row index to the
                    // listener for deletion.
                    constraint.setOnLongClickListener {
                        val popupWindow = PopupWindowCollection.create()
                        popupWindow.createAlertChooseWindow(
                            context as Activity,
                            it,
                            "是否删除所选录音，删除之后将无法恢复",
                            {
                                it.setBackgroundColor(Color.parseColor("#F5F8FB"))
                            }, {
                                mListener.onWork(
                                    getJSONArrayItemFields(mDataArray, position, "record_id"),
                                    getJSONArrayItemFields(mDataArray, position, "file_name"),
                                    position
                                )
                                // this is the receiver of the holder.run block, so the
                                // ViewHolder's dismiss is called here.
                                this.dismiss()
                            }
                        )
                        // Consumed, so lifting the finger does not also open the detail page.
                        true
                    }

                    (getViewById(R.id.button) as MaterialButton).visibility = View.GONE
                    // status_en must be numeric; a non-numeric value throws from toInt here and
                    // stops the bind.
                    val defaultFileState =
                        getJSONArrayItemFields(mDataArray, position, "status_en")
                    val fileName =
                        getJSONArrayItemFields(mDataArray, position, "file_name")
                    val button = getViewById(R.id.button) as MaterialButton

                    // For status 0 the Constant maps are checked in order, so a name in more than
                    // one map takes the first match: encodingList (encoded and ready, enabled 上传),
                    // sysnList (syncing, disabled), uploadingList (disabled 上传中...),
                    // uploadedRecordList (disabled).
                    when (defaultFileState.toInt()) {
                        0 -> {
                            button.visibility = View.VISIBLE
                            if (Constant.encodingList.containsKey(fileName)) {
                                changeTheme(button, false, true, "上传")
                            } else if (Constant.sysnList.containsKey(fileName)) {
                                changeTheme(button, false, false, "上传")
                            } else if (Constant.uploadingList.containsKey(fileName)) {
                                changeTheme(button, false, false, "上传中...")
                            } else if (Constant.uploadedRecordList.containsKey(fileName)) {
                                // On the phone, waiting to be decoded.
                                changeTheme(button, false, false, "上传")
                            } else {
                                // Still on the badge only: the sync branch below fetches it.
                                changeTheme(button, false, true, "同步")
                            }
                        }
                        // Status 1 offers analysis; status 2 shows a disabled in-progress label.
                        1 -> {
                            (getViewById(R.id.button) as MaterialButton)
                                .visibility = View.VISIBLE
                            changeTheme(button, false, true, "分析")
                        }
                        2 -> {
                            (getViewById(R.id.button) as MaterialButton)
                                .visibility = View.VISIBLE
                            changeTheme(button, false, false, "分析中...")
                        }

                        // Status 3 hides the button and shows the project name and score in
                        // runBoolean, e.g. project "A" with total_score "90" reads "A | 分析结果:
                        // 90分".
                        3 -> {
                            (getViewById(R.id.button) as MaterialButton).visibility =
                                View.GONE
                            runBoolean.visibility = View.VISIBLE
                            runBoolean.text = "${
                                getJSONArrayItemFields(mDataArray, position, "project_name")
                            } | 分析结果: ${
                                getJSONArrayItemFields(mDataArray, position, "total_score")
                            }分"
                        }
                        // Status 4 is displayed disabled, so a failed analysis cannot be started
                        // again from this row.
                        4 -> {
                            (getViewById(R.id.button) as MaterialButton).visibility =
                                View.VISIBLE
                            changeTheme(button, false, false, "分析失败")
                        }
                    }

                    (getViewById(R.id.fileName) as TextView).setOnClickListener {
                        // Position -2 marks this as a name tap rather than a delete or analysis
                        // request.
                        mListener.onWork(
                            getJSONArrayItemFields(mDataArray, position, "record_id"),
                            getJSONArrayItemFields(mDataArray, position, "file_show_name"),
                            -2
                        )
                    }

                    // The action is chosen by the label the button shows when pressed, not by
                    // status_en, so changeTheme calls made after bind also change what a press
                    // does.
                    button.setOnClickListener {
                        when ((getViewById(R.id.button) as MaterialButton).text) {
                            "上传" -> {
                                // Only files still in encodingList can start an upload; a press on
                                // any other 上传 does nothing.
                                if (Constant.encodingList.containsKey(fileName)) {
                                    changeTheme(button, false, false, "上传中...")
                                    // 改变录音上传状态为 3
                                    recordDB.updateRecordStatus(fileName, 3)

                                    // 子线程进行上传操作
                                    thread {
                                        // 将文件从 encodingList 移到 uploadingList
                                        try {
                                            // The encoded path moves from encodingList to
                                            // uploadingList before the upload starts, so a rebind
                                            // during the upload takes the 上传中... branch.
                                            Constant.uploadingList[fileName] =
                                                "${Constant.encodingList[fileName]}"
                                            Constant.encodingList.remove(fileName)
                                        } catch (_: Exception) {}
                                        // 上传 调用
                                        uploadRecord(
                                            "${Constant.uploadingList[fileName]}",
                                            fileName,
                                            {
                                                // 改变录音上传状态为 5
                                                recordDB.updateRecordStatus(fileName, 5)
                                                // 通知主线程刷新列表
                                                val msg = Message()
                                                // Success was stored as status 5 in recordDB; what 1
                                                // makes the handler ask the listener to reload.
                                                msg.what = 1
                                                handler.sendMessage(msg)
                                            },
                                            {
                                                // 封装消息队列
                                                val msg = Message()
                                                // what 5 makes the handler show the upload-failed
                                                // toast with the name and message from msg.obj.
                                                msg.what = 5
                                                msg.obj = fileName + "$it"
                                                handler.sendMessage(msg)
                                            }
                                        )
                                    }
                                }
                            }

                            "同步" -> {
                                // The badge's list holds .opus names, so "r1.wav" is looked up as
                                // "r1.opus", and no sync starts while Constant.isRecording is set.
                                if (Constant.recordList.contains(fileName.replace(".wav", ".opus"))
                                    && !Constant.isRecording
                                ) {
                                    // The sysnList entry makes later binds show a disabled 上传
                                    // until the file reaches another list.
                                    changeTheme(button, false, false, "同步中...")
                                    Constant.sysnList[fileName] = ""
                                    val syncs = recordDB.selectAllRecord(fileName)
                                    // blueFileName names the file that the incoming Bluetooth data
                                    // belongs to, and the recorder output is prepared only when
                                    // createFilename succeeds; failures are ignored so the request
                                    // is still sent.
                                    Constant.blueFileName = fileName
                                    try {
                                        if (Recorder.createFilename(button.context, Constant.userId)) {
                                            Recorder.setUpRecorder()
                                        }
                                    } catch (e: Exception) {}
                                    // A local row for this name is moved to status 2; otherwise a
                                    // new row is inserted.
                                    if (syncs.size > 0) {
                                        recordDB.updateRecordStatus(
                                            fileName,
                                            2
                                        )
                                    } else {
                                        insertRecord(fileName)
                                    }
                                    // The command carries the name without its extension, for
                                    // example "APP+U+r1" for "r1.wav"; bleToothUtil must already
                                    // exist or the !! throws.
                                    BleModel.bleToothUtil!!.send("APP+U+${fileName.replace(".wav", "")}")
                                } else {
                                    // Reached when the file is not on the badge list or recording
                                    // is in progress; the messages are picked by connection state
                                    // first, then by the recording flag.
                                    if (!Constant.isConnect) {
                                        Toast.makeText(
                                            button.context,
                                            "请先连接工牌后再同步录音",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else if (!Constant.isRecording) {
                                        Toast.makeText(
                                            button.context,
                                            "暂未在工牌里获取到此条录音,请稍后重试",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        Toast.makeText(
                                            button.context,
                                            "正在录音或正在同步录音中,请完成后再同步录音",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }

                            "分析" -> {

                                (getViewById(R.id.button) as MaterialButton).also {
                                    // The row index is stored on the button tag so the listener
                                    // can find this button again after the analysis call.
                                    it.tag = position
                                }
                                mListener.onWork(
                                    getJSONArrayItemFields(mDataArray, position, "record_id"),
                                    "",
                                    position
                                )
                            }
                        }
                    }
                }
                4L -> {
                    // State 4 shows status as text only; values outside 0 to 4 get the 状态异常 label.
                    val defaultFileState = getJSONArrayItemFields(mDataArray, position, "status_en")
                    val fileStateView = getViewById(R.id.fileState) as TextView

                    when (defaultFileState.toInt()) {
                        0 -> {
                            fileStateView.text = "未上传"
                        }
                        1 -> {
                            fileStateView.text = "已上传"
                        }
                        2 -> {
                            fileStateView.text = "分析中"
                        }
                        3 -> {
                            val stringBuilder =
                                SpannableString("分析结果：${
                                    getJSONArrayItemFields(mDataArray, position, "total_score")
                                }分")
                            // The prefix 分析结果： is five characters, so the score starts at index 5;
                            // for total_score "87" both spans cover indexes 5 to 7, making "87"
                            // bold and 1.8 times larger while 分 stays plain.
                            stringBuilder.setSpan(
                                StyleSpan(Typeface.BOLD),
                                5,
                                5 + getJSONArrayItemFields(mDataArray, position, "total_score").length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            stringBuilder.setSpan(
                                RelativeSizeSpan(1.8f),
                                5,
                                5 + getJSONArrayItemFields(mDataArray, position, "total_score").length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            fileStateView.text = stringBuilder
                            runBoolean.text = getJSONArrayItemFields(mDataArray, position, "project_name")
                        }
                        4 -> {
                            fileStateView.text = "分析失败"
                        }
                        else -> {
                            (getViewById(R.id.fileState) as TextView).text = "状态异常"
                        }
                    }
                }
                else -> {}
            }
        }
    }

    // 添加一条本地数据
    private fun insertRecord(filename: String) {
        // The row gets a random UUID, the current time in milliseconds and the current
        // Recorder.audioPath; a failed insert is dropped without a message.
        val timestamp = System.currentTimeMillis().toString()
        val uuid = UUID.randomUUID().toString()
        val records = Records(
            uuid,
            filename,
            timestamp,
            "",
            0,
            2,
            Recorder.audioPath
        )

        try {
            recordDB.insert(records)
        } catch (e: Exception) {}

    }

    //上传录音文件
    private fun uploadRecord(abs: String, recordName: String, success: () -> Unit, error: (String?) -> Unit) {
        // A separate MyFileDB is opened for the upload and closed in the success callback or in
        // either error callback.
        val db = MyFileDB(context, Constant.userId)
        db.updateRecordStatus(recordName, 3)
        // Nothing else hands the uploader its context; OSSClient needs it.
        Uploader.appContext = context.applicationContext
        // prepare works on the given path; its success callback uploads the .wav version of the
        // same path on a new thread, and its error callback stores status 7 and reports the error.
        Uploader.prepare(
            abs,
            {
                // 预处理完成后上传文件 (Fuel calls back on the main thread; upload blocks, so it runs on a worker)
                thread { performUpload(abs.replace(".opus", ".wav"), recordName, {
                    // 更新录音状态到本地
                    success()
                    // success() runs first, so the status 5 write in the caller uses the adapter's
                    // recordDB, not this db.
                    db.close()
                }, {
                    // A duplicate-name error and any other error both store status 7, close db and
                    // report the message.
                    if (it == "文件名已存在") {
                        db.updateRecordStatus(recordName, 7)
                        db.close()
                    } else {
                        db.updateRecordStatus(recordName, 7)
                        db.close()
                    }
                    error(it)
                }) }
            },
            {
                db.updateRecordStatus(recordName, 7)
                db.close()
                error(it)
            }
        )
    }

    /**
     * Runs on the worker thread started in uploadRecord; completion and error are passed straight
     * to Uploader.upload.
     */
    private fun performUpload(abs: String, recordName: String, completion: () -> Unit, error: (String?) -> Unit) {
        Uploader.upload(
            context, abs, recordName, completion, error
        )
    }

    // 主题功能
    private fun changeTheme(
        button: MaterialButton,
        isOutlinedButton: Boolean,
        isEnable: Boolean,
        text: String
    ) {
        // Every call in this file passes isOutlinedButton false, so the filled branch below
        // applies; only that branch sets the label.
        button.isEnabled = isEnable
        if (isOutlinedButton) {
            button.run {
                this.strokeWidth = this.resources.getDimension(R.dimen.dp_2).toInt()
                this.strokeColor = ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf()
                    ),
                    intArrayOf(
                        this.resources.getColor(R.color.colorBlue, null),
                        this.resources.getColor(R.color.colorBlue, null)
                    )
                )
                this.setBackgroundColor(this.resources.getColor(R.color.white, null))
                this.setTextColor(this.resources.getColor(R.color.colorBlue, null))
            }
        } else {
            button.run {
                this.setTextColor(this.resources.getColor(R.color.white, null))
                this.strokeWidth = this.resources.getDimension(R.dimen.dp_0).toInt()
                if (!isEnable) {
                    // Disabled buttons get the fixed fill color B2C4FF, enabled ones colorBlue,
                    // both with white text and no stroke.
                    this.setBackgroundColor(Color.parseColor("#B2C4FF"))
                    this.text = text
                } else {
                    this.setBackgroundColor(this.resources.getColor(R.color.colorBlue, null))
                    this.text = text
                }
            }
        }
    }

    /**
     * Uses the adapter's context, so it must run on a thread with a Looper; upload errors reach it
     * through the handler.
     */
    fun showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(context, msg, duration).show()
    }

    // 定义数据处理函数
    interface Interface {
        /**
         * Implemented by the screen that owns the list; the position value selects the meaning of
         * each call as described at mListener.
         */
        fun onWork(recordId: String, filename: String, position: Int)
    }
}
