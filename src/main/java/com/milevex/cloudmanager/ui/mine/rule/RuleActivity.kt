/*
 * Shows a paged list of rules. A Loading helper fetches each page from "rule/list" using its own
 * page and size, and the success callback appends the returned items to Loading's data list and
 * tells RuleAdapter to rebind. The adapter is given that same list instance, so appended items
 * show up without copying. Swipe-to-refresh is switched off by touches on the adapter's nested
 * lists and switched back on here by touches on the outer list.
 */
package com.milevex.cloudmanager.ui.mine.rule

import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.initializeToObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.utils.ui.list.Loading
import com.milevex.cloudmanager.utils.ui.view.ZebraLoadRecyclerView

class RuleActivity : BaseActivity() {
    private var mRuleAdapter: RuleAdapter? = null
    val loading: Loading<JSONObject> by lazy {
        Loading()
    }

    override fun init(savedInstanceState: Bundle?) {
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text =
            resources.getString(R.string.rule)
        /******* ↑ activity创建*******/
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The adapter shares loading.dataList, so rows added in the success callback appear once
        // startNotify runs.
        mRuleAdapter = RuleAdapter(this, loading.dataList, swipeRefresh)
        /******* ↑ 准备加载分页插件*******/
        loading.initialize(
            activity = this@RuleActivity,
            baseData = viewModel.baseData,
            getData = {
                viewModel.postData(
                    "rule/list",
                    hashMapOf(
                        "size" to loading.size.toString(),
                        "page" to loading.page.toString(),
                    )
                )
            },
            success = { re ->
                val jsonObject = re.initializeToObject()
                jsonObject.getJSONObject("pagination").getInteger("total").also {
                    // Copies pagination.total from each response into maxPage, replacing the value
                    // set by the previous page.
                    loading.maxPage = it
                }
                for (i in 0 until jsonObject.getJSONArray("list").size) {
                    // Items are only appended in this callback, so each page adds to the rows
                    // already shown.
                    loading.dataList.add(jsonObject.getJSONArray("list").getJSONObject(i))
                }
                Log.e("TAG", "init:$jsonObject ")
                mRuleAdapter!!.startNotify()
            }
        )
        /******* ↑ 加载分页插件初始化*******/
        val recyclerView = findViewById<ZebraLoadRecyclerView>(R.id.recyclerView)
        // Any touch on the outer list turns swipe-to-refresh back on, undoing the disable done by
        // touches on the nested lists inside each card.
        recyclerView.setOnTouchListener { v, event ->
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = true
            // Returning false leaves the event unconsumed so the list still scrolls normally.
            false
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mRuleAdapter
    }


    override fun initListener() = Unit

    override fun observerUI() = Unit

    override fun onBundle(bundle: Bundle) = Unit

    override fun getViewId(): Int {
        return R.layout.activity_rule
    }
}
