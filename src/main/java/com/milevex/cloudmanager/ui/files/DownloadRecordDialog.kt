/*
 * Shows download progress in a dialog with a circular progress view and a cancel button, and the
 * dialog cannot be closed by touching outside it.
 */
package com.milevex.cloudmanager.ui.files

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog

class DownloadRecordDialog(context:Context,theme:Int):Dialog(context, theme) {
    private  lateinit var circleprogress:DownloadCircleProgress
    private lateinit var canclebutton : Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 加载自定义视图
        setContentView(R.layout.dialog_download_record)
        setCanceledOnTouchOutside(false)
        initView()
    }
    private fun initView(){
        circleprogress = findViewById(R.id.download_circle_progress)
        // The button calls dismiss, not cancel, so only the dismiss log runs.
        canclebutton = findViewById(R.id.cancleReal);
        canclebutton.setOnClickListener{
            this.dismiss()
        }
    }
    /**
     * The views are bound in onCreate, so call this only once the dialog has been created; the
     * value is shown with a percent unit.
     */
    fun setProcess(value:Float){
        circleprogress.setUnit("%")
        circleprogress.setValue(value)
    }

    override fun dismiss() {
        super.dismiss()
       DLog.log("DownloadRecordDialog 消失了")
    }
    override fun cancel() {
        super.cancel()
        DLog.log("DownloadRecordDialog 取消了")
    }
}
