/*
 * Lists the user's records grouped by date and switches between two kinds of record. State 9
 * fetches "user/mynote" and state 10 fetches "user/recharge_note". The Loading helper holds the
 * list and calls getData to request data; its success callback receives a response and flattens it
 * into RecordBeans. The adapter shares that same list and copies the state only after a refill.
 * The payText click flips the state, swaps the labels and requests the other endpoint.
 */
package com.milevex.cloudmanager.ui.mine.record

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.origin.framework.network.getJSONArrayItemFields
import com.android.origin.framework.network.getSecureJSONArray
import com.android.origin.framework.network.initializeToArray
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.utils.toastSole
import com.milevex.cloudmanager.utils.ui.extend.setOnIntervalClickListener
import com.milevex.cloudmanager.utils.ui.list.Loading
import com.milevex.cloudmanager.utils.ui.view.ZebraLoadRecyclerView

class MyRecordActivity : BaseActivity() {

    /**
     * Only 9 and 10 are used: 9 means personal records and 10 means recharge records. The screen
     * starts in state 9.
     */
    private var state = 9L
    val loading by lazy {
        Loading<RecordBean>()
    }
    /**
     * The adapter gets the very same list instance as loading.dataList, so whatever the success
     * callback adds is what the adapter binds.
     */
    private val recordAdapter by lazy {
        RecordAdapter(this,state,loading.dataList)
    }

    override fun getViewId() = R.layout.activity_my_record

    override fun init(savedInstanceState: Bundle?) {
        findViewById<AppCompatTextView>(R.id.toolbarTitle).text = getString(R.string.my_record)
        val recyclerView = findViewById<ZebraLoadRecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this@MyRecordActivity)
        recyclerView.adapter = recordAdapter

        loading.initialize(
            this@MyRecordActivity,
            viewModel.baseData,
            getData = {
                if(state==9L) viewModel.getData("user/mynote")
                else viewModel.getData("user/recharge_note")
            },
            success = { data ->
                recordAdapter.notifyItemRangeRemoved(0,loading.dataList.size)
                loading.dataList.clear()
                val array = data.initializeToArray()
                for (arrayIndex in array.indices) {
                    // Each array element carries a "date" and a "list". For example,
                    // [{date:d1,list:[a,b]},{date:d2,list:[c]}] yields (d1,a), (d1,b), (d2,c).
                    // Same-date rows stay next to each other, which the adapter's grouping needs.
                    val array2 = array.getJSONObject(arrayIndex).getSecureJSONArray("list")
                    for (  arrayListIndex in array2.indices) {
                        loading.dataList.add(
                            RecordBean(
                                array.getJSONArrayItemFields(arrayIndex, "date"),
                                array2.getJSONObject(arrayListIndex)
                            )
                        )
                    }
                }
                recordAdapter.state = state
                recordAdapter.notifyDataSetChanged()
            }
        )
    }

    override fun initListener() {
        val payText = findViewById<TextView>(R.id.payText)
        // The isBusy lambda only shows a toast; the switch itself happens in the click lambda.
        payText.setOnIntervalClickListener(200, isBusy = {
            toastSole("请勿频繁更换")
        }, click = {
            if (state == 9L) {
                // Here only the activity's state changes. The adapter keeps the old state until
                // the success callback copies it.
                state = 10
                // The button label names the mode you would switch to, while the toolbar names the
                // current mode.
                findViewById<TextView>(R.id.payText).text = "我的记录"
                findViewById<AppCompatTextView>(R.id.toolbarTitle).text = "充值记录"
                viewModel.getData("user/recharge_note")
            } else if (state == 10L) {
                state = 9
                findViewById<TextView>(R.id.payText).text = "充值记录"
                findViewById<AppCompatTextView>(R.id.toolbarTitle).text = "我的记录"
                viewModel.getData("user/mynote")
            }
        })
    }

    override fun observerUI() {

    }

    override fun onBundle(bundle: Bundle) {
    }

}
