/*
 * Shows a dialog built from dialog_empty_balance that a touch outside does not close. Its two
 * buttons both call the same pressed callback given by the caller. The buttons are bound in
 * onCreate, so setButtonState only works once the dialog has been shown. Dismissal and
 * cancellation are logged.
 */
package com.milevex.cloudmanager.ui.files

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog

class EmptyBalanceDialog(context: Context, private val pressed: () -> Unit) : Dialog(context) {

    private lateinit var notcanclebutton: Button
    private lateinit var canclebutton: Button

    /**
     * Only the goReal button changes state here; the cancleReal button stays enabled.
     */
    fun setButtonState(isEnable: Boolean) {
        notcanclebutton.isEnabled = isEnable
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_empty_balance)
        setCanceledOnTouchOutside(false)
        initView()
    }

    private fun initView() {
        notcanclebutton = findViewById(R.id.goReal)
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
        DLog.log("ResultDialog 消失了")
    }

    override fun cancel() {
        super.cancel()
        DLog.log("ResultDialog 取消了")
    }
}
