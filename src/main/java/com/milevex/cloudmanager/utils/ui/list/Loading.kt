/*
 * Drives a paged list screen. It fetches the first page at once, refetches from page 1 on
 * pull-to-refresh, and requests the next page when the recycler view reports loading. Each reply
 * arrives through the observed LiveData. On success, the caller's callback fills dataList, and the
 * empty view is shown while dataList stays empty. resetData raises isNotify so that the next
 * reply, success or failure, clears the old items before anything else uses the list.
 */
package com.milevex.cloudmanager.utils.ui.list

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.origin.framework.network.dispose.pack.Result
import com.android.origin.framework.network.dispose.response
import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.extend.init
import com.milevex.cloudmanager.utils.ui.view.ZebraLoadRecyclerView

/**
 * 分页加载数据
 */
class Loading<T> {
    var activity: BaseActivity? = null
    val dataList = ArrayList<T>()
    var page = 1
    var size = 20
    var isNotify = false
    var maxPage = 0

    fun initialize(
            activity: BaseActivity,
            baseData: MutableLiveData<Result>,
            getData: (() -> Unit)? = null,
            success: (String) -> Unit
    ) {
        this.activity = activity
        getData?.invoke()
        //刷新
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.init {
            resetData()
            getData?.invoke()
        }
        //加载
        val recyclerView = activity.findViewById<ZebraLoadRecyclerView>(R.id.recyclerView)
        recyclerView.setLoadingListener {
            // maxPage is compared with the number of items the loaded pages can hold. With size 20
            // and maxPage 45, page 2 gives 40 < 45, so page 3 is fetched; page 3 gives 60, so
            // loading stops.
            if (page * size < maxPage) {
                page += 1
                getData?.invoke()
            }
        }
        //获取结果
        response(baseData, activity, {
        }, failureEvent = {
            activity.toast(it.message.toString())
            //停止刷新
            if (swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = false
            }
            if (isNotify) {
                dataList.clear()
                isNotify = false
            }
        }, successEvent = { d, _ ->
            //停止刷新
            if (swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = false
            }
            if (isNotify) {
                // Clearing only when the reply arrives keeps the old rows on screen while a
                // refresh is in flight.
                dataList.clear()
                isNotify = false
            }
            success.invoke(d)
            val emptyView = activity.findViewById<MaterialTextView>(R.id.emptyView)
            if(dataList.size==0){
                emptyView.visibility=View.VISIBLE
            }else{
                emptyView.visibility=View.GONE
            }
        })
    }

    fun resetData() {
        page = 1
        isNotify = true
    }
}
