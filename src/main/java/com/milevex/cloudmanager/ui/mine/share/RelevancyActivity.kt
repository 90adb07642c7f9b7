/*
 * Offers two entry points into ShareAndLookActivity, told apart only by the Long under "key" in
 * the extras: 1 from the share view, 2 from the look view. The toolbar title comes from a string
 * resource.
 */
package com.milevex.cloudmanager.ui.mine.share

import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.utils.switchTo

class RelevancyActivity : BaseActivity() {
    override fun getViewId(): Int = R.layout.activity_relevancy

    override fun init(savedInstanceState: Bundle?) {
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text =resources.getString(R.string.relevancy_user)
    }

    override fun initListener() {
        findViewById<AppCompatTextView>(R.id.shareView).setOnClickListener {
            switchTo<ShareAndLookActivity>(Bundle().apply { putLong("key", 1) })
        }
        findViewById<AppCompatTextView>(R.id.lookView).setOnClickListener {
            switchTo<ShareAndLookActivity>(Bundle().apply { putLong("key", 2) })
        }
    }
    override fun onBundle(bundle: Bundle) {
    }

    override fun observerUI() {

    }
}
