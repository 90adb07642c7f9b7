/*
 * A cashier desk screen whose only behaviour is setting the toolbar title to SystemOS.appName
 * followed by a fixed suffix. Its listener and observer hooks are left empty.
 */
package com.milevex.cloudmanager.ui.mine.pay

import android.os.Bundle

import androidx.appcompat.widget.AppCompatTextView

import com.android.origin.framework.SystemOS
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity

class CashierDeskActivity : BaseActivity() {
    override fun init(savedInstanceState: Bundle?) {
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text=
            "${SystemOS.appName}收银台"
    }

    override fun getViewId(): Int = R.layout.activity_cashier_desk

    override fun onBundle(bundle: Bundle) {}

    override fun initListener() {
    }

    override fun observerUI() {

    }


}
