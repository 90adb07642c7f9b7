/*
 * Shows a file analysis result in a dialog pinned to the bottom of the screen: a summary row read
 * from record_base and record_kpi, then one tab and one pager page per entry of
 * record_kpi.kpi_arr, each page listing that entry's children. The result JSON travels as text in
 * the fragment arguments and is parsed lazily into data. onCreateView builds the views, tabs and
 * pages from it, then installs a listener that swaps each tab between a selected and an unselected
 * layout. onStart then sizes and places the window.
 */
package com.milevex.cloudmanager.ui.files

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getSecureJSONArray
import com.android.origin.framework.network.getSecureJSONObject
import com.google.android.material.tabs.TabLayout
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.ui.files.data.SecondItem
import com.milevex.cloudmanager.ui.files.ui.MyViewPagerAdapter
import com.milevex.cloudmanager.ui.files.ui.ResultTabItemContentAdapter

class ResultDialogFragment() : DialogFragment() {

    /** The result is kept in the arguments as text, so a dialog the system recreates shows it again. */
    constructor(personalFileAnalysisResult: JSONObject?) : this() {
        // A null result puts a null string under the key.
        arguments = Bundle().apply { putString("result", personalFileAnalysisResult?.toJSONString()) }
    }

    private var tab_layou_popup_window: TabLayout? = null
    private var view_pager_popup_window: ViewPager? = null
    private var myViewPagerAdapter: MyViewPagerAdapter? = null
    private var resultFileScore: TextView? = null
    private var resultFileLevel: TextView? = null
    private var resultTargetNum: TextView? = null
    private var resultTargetRate: TextView? = null
    private var resultRuleText: TextView? = null
    /**
     * Captured in onCreateView and read again in onStart, which runs later in the lifecycle.
     */
    private var window: Window? = null

    /**
     * Returns true for every event, so any view it is set on consumes all its touches.
     */
    var onTouchListener = View.OnTouchListener { _, _ -> true }
    /**
     * Parsed on first access from the text in the arguments; onCreateView fills the views only
     * when this is non-null.
     */
    val data: JSONObject? by lazy { JSONObject.parseObject(arguments?.getString("result")) }
    /**
     * Pages and titles are appended together in the build loop, so index i in both lists belongs
     * to kpi_arr entry i.
     */
    private val fragments: MutableList<Fragment> = mutableListOf()
    val titles: ArrayList<String> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Tapping outside the dialog or pressing back dismisses it.
        dialog!!.setCanceledOnTouchOutside(true)
        this.isCancelable = true
        window = dialog!!.window
        // A transparent background lets the inflated layout define the visible shape instead of
        // the default dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(0))

        //填充内容
        val view = inflater.inflate(R.layout.dialog_file_result, null)

        //初始化视图
        tab_layou_popup_window = view.findViewById(R.id.resultTabLayout)

        //设置tab填充方式
        tab_layou_popup_window!!.tabGravity = TabLayout.GRAVITY_FILL
        view_pager_popup_window = view.findViewById(R.id.resultViewPager)
        //设置为可滚动模式
        tab_layou_popup_window!!.tabMode = TabLayout.MODE_SCROLLABLE

        resultFileLevel = view.findViewById(R.id.resultFileLevel)
        resultFileScore = view.findViewById(R.id.resultFileScore)
        resultTargetRate = view.findViewById(R.id.resultTargetRate)
        resultTargetNum = view.findViewById(R.id.resultTargetNum)
        resultRuleText = view.findViewById(R.id.resultRuleText)


        // Any exception while reading the JSON ends the filling at that point; views already set
        // keep their values, and the tab listener below is still installed.
        if (data != null) {
            try {
                // kpi_arr drives the tab and page loop below.
                val kbArray = data!!.getSecureJSONObject("record_kpi")
                    .getSecureJSONArray("kpi_arr")
                resultRuleText!!.text =
                    data!!.getJSONObject("record_base").getString("project_name")
                resultTargetNum!!.text =
                    data!!.getJSONObject("record_kpi").getString("hit_kpi_count")
                // For a hit_rate of "40" this shows "40%".
                resultTargetRate!!.text =
                    data!!.getJSONObject("record_kpi").getString("hit_rate") + "%"
                resultFileScore!!.text =
                    data!!.getJSONObject("record_kpi").getString("total_score")
                resultFileLevel!!.text =
                    data!!.getJSONObject("record_kpi").getString("serve_rate")
                // An empty kpi_arr gives the range 0..-1, so no tabs or pages are built.
                for (i in 0..kbArray.size - 1) {
                    val kpi = kbArray[i] as JSONObject
                    tab_layou_popup_window!!.addTab(
                        tab_layou_popup_window!!.newTab().setText(kpi.getString("first_level_kpi_name"))
                    )
                    titles.add(kpi.getString("first_level_kpi_name"))
                    // A missing or non-array children value makes this cast throw, which ends the
                    // filling in the catch below.
                    val kbChi = kpi["children"] as JSONArray
                    val items = arrayListOf<ResultTabItemContentAdapter.DataItem>()
                    for (j in 0..kbChi.size - 1) {
                        val chi = kbChi[j] as JSONObject
                        val subtitle = chi.getString("second_level_kpi_name")
                        val secondItem = SecondItem(subtitle, chi.getString("hit_kpi_count"))
                        items.add(ResultTabItemContentAdapter.DataItem.Item(secondItem))
                    }
                    //在list中添加fragment对象
                    fragments.add(ContentFragment(requireContext(), items))
                }

                //在viewpager中设置设配器
                myViewPagerAdapter = MyViewPagerAdapter(childFragmentManager, titles, fragments)
                // The adapter receives titles and pages in kpi_arr order; the page limit set next
                // is the page count plus one, so every page stays loaded, e.g. 3 pages give a
                // limit of 4.
                view_pager_popup_window!!.adapter = myViewPagerAdapter
                //设置当前显示标签页为第一页
                view_pager_popup_window!!.currentItem = 0
                //pager预缓存数量
                view_pager_popup_window!!.offscreenPageLimit = fragments.size + 1
                //要让TabLayout和Viewpager关联起来才能实现页面的切换
                tab_layou_popup_window!!.setupWithViewPager(view_pager_popup_window)

                // setupWithViewPager rebuilds the tabs from the adapter, so the custom views are
                // applied here, after it, with tab i matched to kpi_arr entry i.
                for (i in 0..myViewPagerAdapter!!.count - 1) {
                    val tab = tab_layou_popup_window!!.getTabAt(i)
                    //自定义viewpager中标签页的视图显示样式
                    val kpi = data!!.getJSONObject("record_kpi")
                        .getJSONArray("kpi_arr")[i] as JSONObject
                    // Tab 0 gets the selected layout because the pager was just set to page 0.
                    if (i == 0) {
                        tab!!.setCustomView(R.layout.result_file_pager_tabitem_select)
                        val view = tab.customView!!
                        val tv = view.findViewById<TextView>(R.id.tab_text_title)
                        tv.isSelected = true //选中状态

                        //改变加载的视图中的控件显示内容
                        view.findViewById<TextView>(R.id.tab_text_title).text =
                            kpi.getString("first_level_kpi_name")
                        // A count of "5" and a rate of "40" read as 命中5处 and 命中率40%.
                        view.findViewById<TextView>(R.id.tab_text_content_num).text =
                            "命中" + kpi.getString("hit_kpi_count") + "处"
                        view.findViewById<TextView>(R.id.tab_text_content_rate).text =
                            "命中率" + kpi.getString("hit_rate") + "%"
                    } else {
                        tab!!.setCustomView(R.layout.result_file_pager_tabitem_unselect)
                        val view = tab.customView!!
                        view.findViewById<TextView>(R.id.tab_text_title).text =
                            kpi.getString("first_level_kpi_name")
                        // The unselected layout puts count and rate on one line, e.g. "5 ｜ 40%".
                        view.findViewById<TextView>(R.id.tab_text_content).text =
                            kpi.getString("hit_kpi_count") + " ｜ " + kpi.getString("hit_rate") + "%"
                    }
                    // Sets the title again from titles[i], which holds the same kpi name collected
                    // in the build loop.
                    val textView = tab.customView!!.findViewById<TextView>(R.id.tab_text_title)
                    textView.text = titles[i]
                }
            } catch (e: Exception) {

            }
        }

        // tab.position indexes kpi_arr here, the same way the loop above matched tabs to entries.
        tab_layou_popup_window!!.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            //tab选中后的状态回调，实现改变加载的视图的显示样式
            override fun onTabSelected(tab: TabLayout.Tab) {
                val kpi = data!!.getJSONObject("record_kpi")
                    .getJSONArray("kpi_arr")[tab.position] as JSONObject
                //首先将之前加载的视图移除，再重新加载选中状态的布局文件
                tab.setCustomView(null)
                // The old custom view is cleared first, then the selected layout is inflated into
                // the tab.
                tab.setCustomView(R.layout.result_file_pager_tabitem_select)
                val view = tab.customView!!
                view.findViewById<View>(R.id.tab_text_title).isSelected = true

                //修改显示内容
                view.findViewById<TextView>(R.id.tab_text_title).text =
                    kpi.getString("first_level_kpi_name")
                view.findViewById<TextView>(R.id.tab_text_content_num).text =
                    "命中" + kpi.getString("hit_kpi_count") + "处"
                view.findViewById<TextView>(R.id.tab_text_content_rate).text =
                    "命中率" + kpi.getString("hit_rate") + "%"
                // Moves the pager to the page of the tab the user picked.
                view_pager_popup_window!!.currentItem = tab.position
            }

            //tab未选中状态的标记回调
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val kpi = data!!.getJSONObject("record_kpi")
                    .getJSONArray("kpi_arr")[tab.position] as JSONObject
                //首先将之前加载的视图移除，再重新加载未选中状态的布局文件
                tab.setCustomView(null)
                tab.setCustomView(R.layout.result_file_pager_tabitem_unselect)
                val view = tab.customView!!
                view.findViewById<TextView>(R.id.tab_text_title).text =
                    kpi.getString("first_level_kpi_name")
                view.findViewById<TextView>(R.id.tab_text_content).text =
                    kpi.getString("hit_kpi_count") + " ｜ " + kpi.getString("hit_rate") + "%"

                // Clears the selected state that onTabSelected set on the title.
                view.findViewById<View>(R.id.tab_text_title).isSelected = false
            }

            //tab再被选中的标记回调
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        return view
    }

    override fun onStart() {
        // Runs before super.onStart, which shows the dialog, so the size and gravity are already
        // set when it appears.
        val width = window!!.windowManager.defaultDisplay.getWidth()
        val height = window!!.windowManager.defaultDisplay.getHeight()
        window!!.attributes.width = width
        // The multiplication comes first, so a 2000 px display gives 1600 and 2001 gives 8004/5 =
        // 1600.
        window!!.attributes.height = height * 4 / 5
        window!!.setGravity(Gravity.BOTTOM)
        super.onStart()
    }
}
