/*
 * Shows a server-fetched list of staff records and lets the user share data with other users
 * through a toolbar menu. getListData posts to the record endpoint, refills mDataArray in place
 * and refreshes mHomeAdapter; swipe-to-refresh and the adapter's top listener both lead back to
 * it. The toolbar icon opens a menu popup whose scan entry asks for camera permission before
 * opening ScanActivity. Its search entry opens a second popup where searchData fills
 * mSearchObject, and tapping a result calls shareData, which then repeats the search with the
 * stored keyword.
 */
package com.milevex.cloudmanager.ui.home

import android.content.Intent
import android.os.Bundle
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
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseFragment
import com.milevex.cloudmanager.http.data.getBaseUrl
import com.milevex.cloudmanager.ui.files.PersonalDataActivity
import com.milevex.cloudmanager.ui.manager.view.background.PopWindowShowView
import com.milevex.cloudmanager.ui.mine.share.HomeSearchAdapter
import com.milevex.cloudmanager.ui.mine.share.ScanActivity
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.extend.init
import com.milevex.cloudmanager.utils.ui.popupwindow.PopupWindowManage
import com.milevex.cloudmanager.utils.ui.view.ZebraLoadRecyclerView

class HomeFragment : BaseFragment() {

    /**
     * The adapter keeps this same instance, so it must only be cleared and refilled in place;
     * assigning a new array would leave the adapter drawing the old one.
     */
    var mDataArray = JSONArray()

    /**
     * Lazy because requireContext throws before the fragment is attached; the first access happens
     * when init assigns it to the RecyclerView.
     */
    private val mHomeAdapter by lazy {
        HomeDataListAdapter(requireContext(), mDataArray).apply {
            // Opens PersonalDataActivity, passing the tapped record's user id, name, portrait and
            // project name as extras.
            clickListener = { userId, userName, portrait, projectName ->
                // 点击了数据枚举
                startActivity(Intent(requireActivity(), PersonalDataActivity::class.java).putExtra("userId", userId)
                    .putExtra("userName", userName).putExtra("portrait", portrait).putExtra("projectName", projectName))
            }
            // Reloads the list filtered by the type and user id the adapter reports.
            // Pull-to-refresh later reloads without them, so the filter is dropped.
            topListener = {
                    type, userId -> getListData(type, userId)
            }
        }
    }

    /**
     * Last keyword submitted in the search popup. shareData relies on it to rerun the same search
     * after a share succeeds.
     */
    private var searchText = ""
    /**
     * Shared with homeSearchAdapter under the same in-place rule as mDataArray.
     */
    private var mSearchObject = JSONArray()
    private val homeSearchAdapter by lazy {
        HomeSearchAdapter(requireContext(), mSearchObject).apply {
            clickListener = { id, phone ->
                shareData(id, phone)
            }
        }
    }

    override fun onBundle(bundle: Bundle) {
    }

    override fun observerUI() {
        // First load, sent without filter parameters.
        getListData()
    }

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).init {
            getListData()
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).text = "数据列表"
        requireView().findViewById<ZebraLoadRecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = mHomeAdapter
        }
        deleteBackTrack()
    }

    override fun initListener() {
        // The launcher is registered once here and reused by every scan tap.
        // registerForActivityResult must be called early in the fragment's lifecycle, so this
        // method has to run before the fragment is started.
        val resultPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted != false) {
                requireActivity().startActivity(Intent(requireActivity(), ScanActivity::class.java))
            } else {
                requireActivity().toast("请前往设置开启相机权限")
            }
        }
        // The menu popup, and the search popup it holds, are built once and reused on every click
        // of the icon.
        val manage = createMenuWindow(resultPermissionLauncher)
        requireView().findViewById<AppCompatImageView>(R.id.windowsAlert).setOnClickListener {
            val view = requireView().findViewById<AppCompatImageView>(R.id.windowsAlert)
            // Shown without a dimmed background, anchored to the toolbar icon and pushed right by
            // the dp_14/dp_10 offsets.
            manage.show(isBackgrounds = false,
                showView = view,
                offsetX = resources.getDimension(R.dimen.dp_14).toInt(),
                offsetY = resources.getDimension(R.dimen.dp_10).toInt(),
                gravity = Gravity.RIGHT)
        }
    }

    private fun createMenuWindow(resultPermissionLauncher: ActivityResultLauncher<String>) : PopupWindowManage{
        val manage = createSearchWindow()

        return PopupWindowManage(activity = requireActivity(),
            windowSrcId = R.layout.popwindow_home,
            width = R.dimen.dp_242,
            height = R.dimen.dp_203,
            isWrap = true,
            isFocus = true,
            isOutside = false,
            onSetContentView = { popupWindow ->
                val popView = this
                val view = popView.findViewById<PopWindowShowView>(R.id.backView)
                view.initView(arrayListOf(R.drawable.ic_scan, R.drawable.ic_search), arrayListOf(popView.resources.getString(R.string.scan), popView.resources.getString(R.string.search_for_friends)))
                val scan = popView.findViewById<AppCompatTextView>(R.id.popScan)
                val search = popView.findViewById<AppCompatTextView>(R.id.popSearch)
                scan.setOnClickListener {
                    // The permission result arrives in the callback registered in initListener,
                    // not here.
                    resultPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    popupWindow.dismiss()
                }
                search.setOnClickListener {
                    val view1 = requireView().findViewById<AppCompatImageView>(R.id.windowsAlert)
                    // The search popup is centred on the same icon with a background, and the menu
                    // is then dismissed.
                    manage.show(isBackgrounds = true, showView = view1, offsetX = 0, offsetY = 0, gravity = Gravity.CENTER)
                    popupWindow.dismiss()
                }
            })
    }

    private fun createSearchWindow() : PopupWindowManage {
        // Its popWindowItem callback empties the shared result array and redraws the list, so
        // earlier matches are not shown.
        return PopupWindowManage(activity = requireActivity(),
            windowSrcId = R.layout.popwindow_search,
            width = R.dimen.dp_560,
            height = R.dimen.dp_664,
            isWrap = false,
            isFocus = true,
            isOutside = true,
            popWindowItem = {
                mSearchObject.clear()
                homeSearchAdapter.notifyDataSetChanged()
            },
            onSetContentView = { popupWindow ->
                val popView = this
                val dismiss = popView.findViewById<AppCompatTextView>(R.id.dismiss)
                val searchList = popView.findViewById<RecyclerView>(R.id.searchList)
                popView.findViewById<MaterialButton>(R.id.searchView).setOnClickListener {
                    // The keyword is read when the button is tapped and kept in searchText so that
                    // shareData can repeat the query.
                    searchText = popView.findViewById<AppCompatEditText>(R.id.editView).text.toString()
                    searchData()
                }
                dismiss.setOnClickListener {
                    popupWindow.dismiss()
                }
                searchList.apply {
                    layoutManager = LinearLayoutManager(requireContext())
                    adapter = homeSearchAdapter
                }
            })
    }

    /**
     * name : 搜索昵称
     */
    private fun searchData() {
        // Expects a JSON body whose data field is an array. Its items replace the current results,
        // and the search list is then redrawn.
        requestBackData(getBaseUrl()+"share/friends", requestMethod = "post", context = requireActivity(), paramsMap = hashMapOf("keyword" to searchText), success = {
            mSearchObject.clear()
            mSearchObject.addAll(JSONObject.parseObject(it).getJSONArray("data"))
            homeSearchAdapter.notifyDataSetChanged()
        }, error = {
            requireActivity().toast(it)
        })
    }

    /**
     * id ： 分享人员id
     */
    private fun shareData(id: String, phone: String) {
        // Only the target user id is sent. On success the search is run again so the result list
        // reflects the new share.
        requestBackData(getBaseUrl()+"share/save", requestMethod = "post", context = requireContext(), paramsMap = hashMapOf("user_id" to id), success = {
            requireActivity().toast("分享成功")
            searchData()
        }, error = {
            requireActivity().toast(it)
        })
    }

    /**
     * type 类型 userId 用户id，两者都不为空时才作为筛选条件
     */
    private fun getListData(type: String = "", userId: String = "") {
        // Both views are looked up before the request so the callbacks can use them; requireView
        // throws if the view is already gone.
        val text = requireView().findViewById<MaterialTextView>(R.id.recyclerText)
        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.isRefreshing = true
        // Filters are sent only when both values are non-blank. For example, type "1" with userId
        // "" sends an empty map and loads the unfiltered list.
        requestBackData(getBaseUrl()+"record/stafflist", requestMethod = "post", context = requireActivity(), paramsMap = if (type.isNotBlank() && userId.isNotBlank()) hashMapOf("user_id" to userId, "type" to type) else hashMapOf(), success = {
            if (swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = false
            }
            val ob = JSONObject.parseObject(it)
            mDataArray.clear()
            mDataArray.addAll(ob.getJSONArray("data"))
            mHomeAdapter.notifyDataSetChanged()
            if (mDataArray.isEmpty()) {
                // The placeholder text appears only when the server returned no records.
                text.visibility = View.VISIBLE
            } else {
                text.visibility = View.GONE
            }
        }, error = {
            if (isAdded) {
                // Checked with isAdded first, because requireActivity throws if the response
                // arrives after the fragment has been detached.
                requireActivity().toast(it)
            }
            if (swipeRefresh.isRefreshing) {
                // The spinner is stopped on failure as well, so it does not keep spinning.
                swipeRefresh.isRefreshing = false
            }
        })
    }

    /**
     * Layout resource handed to BaseFragment for this screen.
     */
    override fun getViewId(): Int = R.layout.fragment_home


}
