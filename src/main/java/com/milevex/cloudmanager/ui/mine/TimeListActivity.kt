/*
 * Lists the remaining analysis time of each package. The list comes from a JSON string held in the
 * companion's timeList, which is parsed in init and handed to TimeListAdapter. The companion also
 * keeps a reference to the live instance, which is cleared when that instance is destroyed.
 */
package com.milevex.cloudmanager.ui.mine

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.origin.framework.network.initializeToArray
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity

class TimeListActivity : BaseActivity() {
    override fun getViewId(): Int {
        return R.layout.activity_time_list
    }

    override fun onBundle(bundle: Bundle) {
    }

    override fun init(savedInstanceState: Bundle?) {
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text = "套餐当月剩余分析时长"
        activity = this

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = TimeListAdapter(this, timeList.initializeToArray())
    }

    override fun initListener() {
    }

    override fun observerUI() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check stops an older instance's destroy from clearing the reference held by
        // a newer one.
        if (activity === this) activity = null
    }

    companion object {
        private var activity: Activity? = null
        var timeList = ""
        /**
         * Must be called before the activity starts, because init reads timeList only once. It
         * defaults to an empty string.
         */
        fun settingActivity(timeList: String) {
            this.timeList = timeList
        }
    }
}
