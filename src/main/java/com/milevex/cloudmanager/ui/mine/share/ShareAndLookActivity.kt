/*
 * Shows a paged list of share relationships in one of two modes, chosen by the "key" long in the
 * launching bundle. Mode 1 lists users the current user shares with and offers a popup menu to
 * scan a code or search for friends. Mode 2 lists users sharing with the current user, and a
 * switch opens that user's data. The Loading helper drives paging through viewModel.postData and
 * appends parsed items to its dataList, which ShareLookAdapter reads directly. Removing an entry
 * posts to a mode-specific remove endpoint, then resets Loading and requests the list again.
 */
package com.milevex.cloudmanager.ui.mine.share

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.initializeToObject
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.ui.manager.view.background.PopWindowShowView
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.list.Loading
import com.milevex.cloudmanager.utils.ui.popupwindow.PopupWindowManage
import com.milevex.cloudmanager.utils.ui.view.ZebraLoadRecyclerView

class ShareAndLookActivity : BaseActivity() {
    // 1 = users I share with, 2 = users sharing with me
    var mState: Long = 0

    override fun getViewId(): Int = R.layout.activity_share_and_look

    override fun onBundle(bundle: Bundle) {
        // Bundle.getLong returns 0 when "key" is absent, which falls into the unhandled case
        // described above.
        mState = bundle.getLong("key")
    }

    override fun init(savedInstanceState: Bundle?) {
        // There is no else branch, so for other values the title and windowsAlert visibility keep
        // whatever the layout defines.
        when (mState) {
            1L -> {
                findViewById<AppCompatTextView>(R.id.toolbarTitle).text =
                    resources.getString(R.string.share_user)
                findViewById<AppCompatImageView>(R.id.windowsAlert).visibility = View.VISIBLE
            }

            2L -> {
                findViewById<AppCompatTextView>(R.id.toolbarTitle).text =
                    resources.getString(R.string.look_user)
                findViewById<AppCompatImageView>(R.id.windowsAlert).visibility = View.GONE
            }
        }
        // Reading shareLookAdapter here creates it lazily, so it captures mState as it stands now,
        // after onBundle has run.
        findViewById<ZebraLoadRecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ShareAndLookActivity)
            adapter = shareLookAdapter
        }
        // The first lambda builds the request and the second handles its response. The request
        // sends Loading's current size and page as strings to the endpoint for the mode.
        loading.initialize(this, viewModel.baseData, {
            val target = when (mState) {
                1L -> "share/list"
                2L -> "share/examinelist"
                else -> throw RuntimeException("跳转数据传递错误")
            }
            viewModel.postData(
                target,
                hashMapOf(
                    Pair("size", loading.size.toString()),
                    Pair("page", loading.page.toString())
                )
            )
        }, {
            // pagination.total is stored as loading.maxPage. Each element of "list" is then copied
            // into a new list and appended, so earlier pages stay: 10 loaded items plus a 3-item
            // page gives 13.
            val json = it.initializeToObject()
            loading.maxPage = json.getJSONObject("pagination").getInteger("total")
            loading.dataList.addAll(ArrayList<JSONObject>().apply {
                addAll(json.getJSONArray("list").run {
                    val array = ArrayList<JSONObject>()
                    for (index in 0 until size) array.add(getJSONObject(index))
                    array
                })
            })
            Log.e("TAG", "init: $json")
            // A full rebind is used because the appended range is not tracked.
            shareLookAdapter.notifyDataSetChanged()
        })
    }

    override fun initListener() {
        // The permission callback opens ScanActivity only when the camera permission is granted;
        // otherwise it asks the user to enable it in settings.
        val windowsManage = createMenuWindow(
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) {
                if (it)
                    startActivity(Intent(this@ShareAndLookActivity, ScanActivity::class.java))
                else toast(this@ShareAndLookActivity, "请前往设置开启相机权限")
            }
        )
        // The menu is anchored to windowsAlert with dp_14 and dp_10 offsets and right gravity; the
        // icon is visible only in mode 1.
        findViewById<AppCompatImageView>(R.id.windowsAlert).setOnClickListener {
            windowsManage.show(
                false, findViewById(R.id.windowsAlert),
                resources.getDimension(R.dimen.dp_14).toInt(),
                resources.getDimension(R.dimen.dp_10).toInt(),
                Gravity.RIGHT
            )
        }
    }

    /**
     * The adapter receives this same dataList instance, so appends and resets made through Loading
     * are what the list shows.
     */
    val loading by lazy { Loading<JSONObject>() }
    private val shareLookAdapter by lazy {
        ShareLookAdapter(
            this, mState, loading.dataList
        ).apply {
            // A row click passes its id to changeData, which removes that relationship.
            clickListener = {
                changeData(it)
            }
        }.apply {
            // Only mode 2 reacts to the switch, opening OtherUserDataActivity with userID and
            // userName extras.
            switchListener = {user_id, user_name ->
                if (mState == 2L){
                    val bundle = Bundle()
                    bundle.putString("userID", user_id)
                    bundle.putString("userName", user_name)
                    startActivity(Intent(this@ShareAndLookActivity,OtherUserDataActivity::class.java)
                        .apply {
                            putExtras(bundle)
                        })
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun changeData(id: String) {
        val target = when (mState) {
            1L -> {
                "share/remove"
            }
            2L -> {
                "share/examineremove"
            }
            else -> throw RuntimeException("跳转数据传递错误")
        }
        // Unlike viewModel.postData, which takes a relative target, requestBackData is given the
        // full URL built from baseUrl.
        requestBackData("${baseUrl}$target", "post", this, hashMapOf(
            Pair("id", id)
        ), {
            if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            toast(this@ShareAndLookActivity, "操作成功")
            // resetData runs before the re-post, so the request carries the size and page Loading
            // holds after the reset.
            loading.resetData()
            val target1 = when (mState) {
                1L -> "share/list"
                2L -> "share/examinelist"
                else -> throw RuntimeException("跳转数据传递错误")
            }
            viewModel.postData(
                target1,
                hashMapOf(
                    Pair("size", loading.size.toString()),
                    Pair("page", loading.page.toString())
                )
            )

        }, {
            // On failure the error text is shown and the pull-to-refresh spinner is stopped, as on
            // success.
            toast(this@ShareAndLookActivity, it)
            if (findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        })
    }

    override fun observerUI() {}
    private fun createMenuWindow(resultPermissionLauncher: ActivityResultLauncher<String>): PopupWindowManage {
        // The search window is built up front so the menu's search entry can show it without
        // creating a new one each time.
        val searchWindow = createSearchWindow()
        return PopupWindowManage(
            this,
            R.layout.popwindow_home,
            R.dimen.dp_242,
            R.dimen.dp_203,
            true,
            true,
            false,
            0,
            null,
            { window ->
                findViewById<PopWindowShowView>(R.id.backView).apply {
                    // Icons and labels are given in the same order, scan then search, and are
                    // passed to initView together.
                    initView(
                        arrayListOf(R.drawable.ic_scan, R.drawable.ic_search),
                        arrayListOf(
                            resources.getString(R.string.scan),
                            resources.getString(R.string.search_for_friends)
                        )
                    )
                }
                val popScan = findViewById<AppCompatTextView>(R.id.popScan)
                val popSearch = findViewById<AppCompatTextView>(R.id.popSearch)
                popScan.setOnClickListener {
                    // The camera permission request goes through the launcher, whose callback
                    // decides whether to open the scanner; the menu closes right away.
                    resultPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    window.dismiss()
                }
                popSearch.setOnClickListener {
                    // The search window is centered on the windowsAlert anchor, and the menu is
                    // dismissed after it opens.
                    searchWindow.show(
                        true,
                        this@ShareAndLookActivity.findViewById<AppCompatImageView>(R.id.windowsAlert),
                        0,
                        0,
                        Gravity.CENTER
                    )
                    window.dismiss()
                }
            }
        )
    }

    private fun createSearchWindow(): PopupWindowManage {
        return PopupWindowManage(
            this,
            R.layout.popwindow_search,
            R.dimen.dp_560,
            R.dimen.dp_664,
            false,
            true,
            true,
            0,
            {
                // Dismissing clears the results in place and refreshes the list, so the next
                // opening starts empty.
                mSearchObject.clear()
                homeSearchAdapter.notifyDataSetChanged()
            },
            { window ->
                val dismissView = findViewById<AppCompatTextView>(R.id.dismiss)
                val recyclerView = findViewById<RecyclerView>(R.id.searchList)
                val searchView = findViewById<MaterialButton>(R.id.searchView)
                searchView.setOnClickListener {
                    // This assignment targets the searchText field, because the local val of the
                    // same name is declared only after this lambda.
                    searchText = findViewById<AppCompatEditText>(R.id.editView).text.toString()
                    searchData()
                }
                val searchText = findViewById<AppCompatEditText>(R.id.editView)
                dismissView.setOnClickListener {
                    window.dismiss()
                }
                recyclerView.apply {
                    layoutManager = LinearLayoutManager(this@ShareAndLookActivity)
                    this.adapter = homeSearchAdapter
                }
            }
        )
    }

    private var searchText = ""
    /**
     * The array is changed in place and never reassigned, because homeSearchAdapter holds this
     * exact instance.
     */
    private var mSearchObject = JSONArray()
    private val homeSearchAdapter by lazy {
        HomeSearchAdapter(this, mSearchObject).apply {
            // The callback receives both id and phone, but shareData sends only the id.
            clickListener = { user_id, user_phone ->
                shareData(user_id,user_phone)
            }
        }
    }

    /**
     * The request posts the current searchText as the keyword; on success the array's contents are
     * replaced by the response's "data" array.
     */
    private fun searchData() {
        requestBackData(
            baseUrl + "share/friends",
            "post",
            this,
            hashMapOf(
                Pair("keyword", searchText)
            ),
            {
                mSearchObject.clear()
                mSearchObject.addAll(JSONObject.parseObject(it).getJSONArray("data"))
                homeSearchAdapter.notifyDataSetChanged()
            },
            {
                toast(this@ShareAndLookActivity,it)
            }
        )
    }

    /**
     * The request posts user_id to share/save. On success it re-runs searchData with the last
     * keyword, so the results reflect the new share.
     */
    fun shareData(user_id: String, user_phone: String) {
        requestBackData(
            baseUrl + "share/save",
            "post",
            this,
            hashMapOf(
                Pair("user_id", user_id)
            ),
            {
                toast(this@ShareAndLookActivity,"分享成功")
                searchData()
            },
            {
                toast(this@ShareAndLookActivity,it)
            }
        )
    }
}
