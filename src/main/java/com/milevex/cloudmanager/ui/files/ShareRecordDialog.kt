/*
 * Shows a dialog built from dialog_share_record with two buttons that both run the same pressed
 * callback. Touching outside does not close it, and dismiss and cancel are each logged.
 */
package com.milevex.cloudmanager.ui.files

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog

class ShareRecordDialog(context: Context, private val pressed: () -> Unit) : Dialog(context) {
    private lateinit var notcanclebutton: Button
    private lateinit var canclebutton: Button
    /**
     * Only the goReal button is toggled; call this after onCreate, since the lateinit field is
     * unset until then.
     */
    fun setButtonState(enabled: Boolean) {
        notcanclebutton.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share_record)
        setCanceledOnTouchOutside(false)

        initView()
    }

    private fun initView() {
        notcanclebutton = findViewById(R.id.goReal)
        // Neither click dismisses the dialog itself.
        notcanclebutton.setOnClickListener {
            pressed()
        }
        canclebutton = findViewById(R.id.cancleReal)
        canclebutton.setOnClickListener {
            pressed()
        }
    }

    override fun dismiss() {
        super.dismiss()
        DLog.log("ShareRecordDialog 消失了")
    }

    override fun cancel() {
        super.cancel()
        DLog.log("ShareRecordDialog 取消了")
    }
}
