/*
 * Shows one user's record statistics for a period chosen in a spinner. Each selection posts
 * user_id and a type code to two endpoints. The first reply fills the header text views. The
 * second reply builds a two-page pager and an expandable list of projects. The first pager page
 * depends on how many models come back: a list, a radar chart, one or two progress circles, or an
 * empty view. The second page is a KPI detail list, filled through initNormView when a circle is
 * tapped or a local broadcast carries a model label that the receiver finds in lableList and
 * secondList.
 */
package com.milevex.cloudmanager.ui.files

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.http.data.getBaseUrl
import com.milevex.cloudmanager.ui.files.data.secondNorm
import com.milevex.cloudmanager.ui.files.ui.GuidePageAdapter
import com.milevex.cloudmanager.ui.files.ui.SecondNormAdapter
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.toast
import java.util.LinkedList

/**
 * Acts as its own page-change listener so addSecondPage can register it; the local receiver and
 * the expandable list adapter it holds are both released in onDestroy.
 */
class PersonalDataActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    /**
     * Rows of the KPI detail list, shared across calls: initNormView clears and refills it, then
     * hands it to a new SecondNormAdapter.
     */
    private val mNormData: ArrayList<SecondNormAdapter.DataItem> = ArrayList()
    private var personalIcon: ImageView? = null
    private var personalName: TextView? = null
    private var personalFileIcon: ImageView? = null
    private var personalQualityNum: TextView? = null
    private var personalQualityLevel: TextView? = null
    private var personalCustomerNum: TextView? = null
    private var personalReceptionNum: TextView? = null
    private var personalReceptionMinNum: TextView? = null
    private var personalReceptionHourNum: TextView? = null
    private var personalReceptionHourTime: TextView? = null
    private var hit_rate: TextView? = null
    private var hit_num: TextView? = null
    private var personalSpinner: Spinner? = null
    private var personalRule: TextView? = null
    private var personalRV: RecyclerView? = null
    private var personalFirstRV: RecyclerView? = null
    private var mNormKPI: JSONArray? = null
    private var back_button: ImageButton? = null
    private var personalRadarChartView: MyRadarChart? = null
    private var second_title_textView: MaterialTextView? = null
    /**
     * Model names from the latest list or radar load, index-aligned with secondList; LocalReceiver
     * looks incoming titles up here.
     */
    private var lableList = ArrayList<String>()
    /**
     * Model scores for the radar chart, in the same order as lableList.
     */
    private var dataList = LinkedList<Double>() //声明为相同类型可以用"集合1+集合2"的方式丰富集合元素
    /**
     * Each model's kpi array, stored at the same index as that model's name in lableList.
     */
    private var secondList = ArrayList<JSONArray>() //声明为相同类型可以用"集合1+集合2"的方式丰富集合元素
    /**
     * Pages for the pager; initData resets it, then a first page is added followed by the detail
     * page from addSecondPage.
     */
    var viewList = ArrayList<View>()
    /**
     * Sent as user_id when the activity starts without extras; replaced by the userId extra
     * otherwise.
     */
    var userId = "2"
    private var personalCircleProgressView1: CircleProgress? = null
    private var personalCircleProgressView2: CircleProgress? = null
    private var personalCircleProgressView3: CircleProgress? = null

    var localBroadcastManager: LocalBroadcastManager? = null //声明一个实例
    private var pager: NoSwipeViewPager? = null
    private var myExpandableListAdapter: MyExpandableListAdapter? = null
    private var elv: ExpandableListView? = null

    //一级节点
    private val resultLevel1: ArrayList<String> = ArrayList()

    //二级节点
    private val resultLevel2: ArrayList<ArrayList<String>> = ArrayList()

    //判断是否展开
    val isExpand: ArrayList<Int> = ArrayList()

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, so the two calls
     * must keep referring to this field.
     */
    val localReceiver = LocalReceiver() //声明一个内部类


    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personaldata)
        localBroadcastManager = LocalBroadcastManager.getInstance(this) //创建实例
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.milevex.cloudmanager.LOCAL_BROADCAST")
        // Only this action passes the filter; onReceive checks it again before acting.
        localBroadcastManager!!.registerReceiver(localReceiver, intentFilter)
        // No data is requested here directly; the spinner listener installed by initView starts
        // each load through initData.
        initView()
    }

    /**
     * Binds the header views, the rule list and the pager, reads the launching intent's extras,
     * and installs the spinner listener that drives every reload.
     */
    fun initView() {
        personalIcon = findViewById(R.id.personalIcon)
        personalName = findViewById(R.id.personalName)
        personalRule = findViewById(R.id.personalRule)
        personalFileIcon = findViewById(R.id.personalFileIcon)
        personalSpinner = findViewById(R.id.personalCheckTimeSpinner)
        personalQualityNum = findViewById(R.id.personalQualityNum)
        personalQualityLevel = findViewById(R.id.personalQualityLevel)
        personalCustomerNum = findViewById(R.id.personalCustomerNum)
        personalReceptionNum = findViewById(R.id.personalReceptionNum)
        personalReceptionHourNum = findViewById(R.id.personalReceptionHourNum)
        personalReceptionMinNum = findViewById(R.id.personalReceptionMinNum)
        personalReceptionHourTime = findViewById(R.id.personalReceptionHourTime)
        elv = findViewById(R.id.ruleList)
        pager = findViewById(R.id.pager)
        pager!!.visibility = View.VISIBLE
        // listener() dereferences elv, so it must run after elv has been found above.
        listener()
        // When extras exist, all four keys must be present: each !! throws on a missing one, even
        // though only userId is kept.
        if (intent.extras != null) {
            intent.extras!!.getString("portrait")!!
            intent.extras!!.getString("userName")!!
            intent.extras!!.getString("projectName")!!
            userId = intent.extras!!.getString("userId")!!
        }
        // Maps the selected label to the type code sent to the server; for example, choosing 全部
        // calls initData("4"), and any label other than the three named ones gives "2".
        personalSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    arg0: AdapterView<*>?, arg1: View?, arg2: Int,
                    arg3: Long
            ) {
                if (personalSpinner!!.selectedItem.toString() == "昨日") {
                    initData("1")
                } else if (personalSpinner!!.selectedItem.toString() == "今日") {
                    initData("3")
                } else if (personalSpinner!!.selectedItem.toString() == "全部") {
                    initData("4")
                } else {
                    initData("2")
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {
                // With no selection the request falls back to type "2", the same code as the final
                // else branch above.
                initData("2")
            }
        }
    }

    /*
* 数据请求
* */
    fun initData(type: String) {
        // Starts a fresh page list so the pager only shows pages from this load; addSecondPage
        // later sets a new adapter over it.
        viewList = ArrayList()
        //开始请求头部数据
        val headerParams: MutableMap<String, String> = HashMap()
        headerParams["user_id"] = userId
        headerParams["type"] = type
        val headerUrl: String = getBaseUrl() + "record/allDatas"
        // The first request fills the header numbers from the fields of data; a failure message is
        // shown as a toast.
        requestBackData(headerUrl, "post", this, headerParams, { body ->
            val JSONBody = JSONObject.parseObject(body)
            personalQualityNum!!.text = JSONBody.getJSONObject("data").getString("record_kpi_score")
            personalQualityLevel!!.text = JSONBody.getJSONObject("data").getString("record_kpi_status")
            personalCustomerNum!!.text = JSONBody.getJSONObject("data").getString("record_count")
            personalReceptionNum!!.text = JSONBody.getJSONObject("data").getString("day_count")
            //判断得到的接诊时长是多少小时，多少分钟
            var m = "0"
            try {
                // For a record_time such as "2小时05分钟", splitting on 小时 gives "2" and "05分钟";
                // removing 分钟 leaves "05", and the leading zero is dropped to give "5". Without
                // 小时, the index 1 access throws, the exception is caught, and the minutes stay
                // "0".
                m = JSONBody.getJSONObject("data").getString("record_time").split("小时").toTypedArray()[1].replace("分钟", "")
                // Only a value of two or more characters loses its leading zero, so a lone "0" is
                // kept as it is.
                if (m.length >= 2) {
                    if (m.startsWith("0")) {
                        m = m.subSequence(1, m.length).toString()
                    }
                }
            } catch (e: Exception) {
            }
            // Hours are the text before 小时, or the whole string when 小时 is absent.
            personalReceptionHourNum!!.text = JSONBody.getJSONObject("data").getString("record_time").split("小时").toTypedArray()[0]
            personalReceptionMinNum!!.text = m
            personalReceptionHourTime!!.text = JSONBody.getJSONObject("data").getString("record_time_avg") + "分钟"
        }, { msg -> toast(this, msg!!) })
        val params: MutableMap<String, String> = HashMap()
        params["user_id"] = userId
        params["type"] = type
        val linkScoreDataUrl: String = getBaseUrl() + "record/linkScoreData"
        // The second request drives both the pager pages and the expandable rule list from the
        // same data array.
        requestBackData(linkScoreDataUrl, "post", this, params, { body ->
            val JSONBody = JSONObject.parseObject(body)
            val data = JSONBody.getJSONArray("data")
            // Picks the first pager page by model count: more than 8 gives a list, 3 to 8 a radar
            // chart, 1 or 2 progress circles, and 0 an empty view. For example, 5 models lead to
            // initRadarView.
            if (data.size > 8) {
                //显示列表
                val viewFirst = View.inflate(this@PersonalDataActivity, R.layout.personal_first_norm_view, null)
                viewList.add(viewFirst)
                // addSecondPage runs after the first page is added, so the detail view sits at
                // index 1, the page that the click and broadcast handlers switch to.
                addSecondPage()
                //绑定下层控件
                personalFirstRV = viewFirst.findViewById(R.id.personalFirstRV)
                initFirstNormView(data)
            } else if (2 < data.size && data.size <= 8) {
                //显示雷达图
                val viewRadar = View.inflate(this@PersonalDataActivity, R.layout.personal_radar_view, null)
                viewList.add(viewRadar)
                addSecondPage()
                //绑定下层控件
                personalRadarChartView = viewRadar.findViewById(R.id.personalRadarChartView)
                initRadarView(data)
            } else if (0 < data.size && data.size <= 2) {
                //显示饼图
                initCircleProgressView(data)
            } else {
                //自定义eview
                val viewEmpty = View.inflate(this@PersonalDataActivity, R.layout.personal_empty_view, null)
                viewList.add(viewEmpty)
                addSecondPage()
            }
            // One group per project, its one child the "left" object and "right" array joined by
            // "&", as the 数据 tab builds them; cleared first so each load replaces the groups.
            resultLevel1.clear()
            resultLevel2.clear()
            isExpand.clear()
            for (i in 0 until data.size) {
                val each = data.getJSONObject(i)
                //添加一级数据
                resultLevel1.add(each.getString("project_name"))
                //添加二级数据
                val childrenList: ArrayList<String> = ArrayList()
                childrenList.add(each.getJSONObject("left").toString() + "&" + each.getJSONArray("right"))
                resultLevel2.add(childrenList)

                //初始化二级数据为未展开状态
                isExpand.add(0)
            }
            // The adapter is rebuilt on every load from the same group and child lists; the one
            // replaced stops taking chart clicks.
            myExpandableListAdapter?.unregisterReceiver()
            myExpandableListAdapter = MyExpandableListAdapter(resultLevel1, resultLevel2, this)
            //去掉伸缩箭头（箭头在最前），如果想使用自带箭头，这句可注释掉，属性也改回default
            elv!!.setGroupIndicator(null)
            //设置适配器
            elv!!.setAdapter(myExpandableListAdapter)
        }, { msg -> toast(this, msg!!) })
    }
    /**
     * Both click listeners return false, so the list keeps its default handling and groups expand
     * and collapse on tap.
     */
    private fun listener() {
        //设置一级条目的点击事件
        elv!!.setOnGroupClickListener { parent, view, groupPosition, id -> //设置true二级条目不会展开，false可展开
            false
        }

        //设置二级条目的点击事件
        elv!!.setOnChildClickListener{parent, view, groupPosition, childPosition, id ->
            false
        }
    }

    /**
     * Appends the KPI detail page after the first page, rebuilds the pager adapter over viewList,
     * and binds the detail page's back button to return to page 0.
     */
    fun addSecondPage() {
        val viewSecond = View.inflate(this, R.layout.personal_recycle_view, null)
        viewList.add(viewSecond)
        //设置viewPager适配器
        pager!!.adapter = GuidePageAdapter(viewList)
        // Registers the activity so that onPageSelected receives page changes from this pager.
        pager!!.setOnPageChangeListener(this)
        //返回按键
        back_button = viewSecond.findViewById(R.id.back_button)
        back_button!!.setOnClickListener {
            pager!!.setCurrentItem(0)
        }
    }

    /**
     * Lists every model with its score as first-level rows. lableList and secondList are refilled
     * here, so a later broadcast naming one of these models opens its KPIs.
     */
    fun initFirstNormView(data: JSONArray ) {
        personalFirstRV!!.layoutManager = LinearLayoutManager(this)
        lableList = ArrayList()
        dataList = LinkedList() //声明为相同类型可以用"集合1+集合2"的方式丰富集合元素
        secondList = ArrayList() //声明为相同类型可以用"集合1+集合2"的方式丰富集合元素
        val firstDataList = ArrayList<SecondNormAdapter.DataItem>()
        for (i in 0 until data.size) {
            val firstItem: JSONObject = data.getJSONObject(i)
            lableList.add(firstItem.getString("model_name"))
            secondList.add(firstItem.getJSONArray("kpi"))
            val title: String = firstItem.getString("model_name")
            val score: String = firstItem.getString("model_score")
            firstDataList.add(
                SecondNormAdapter.DataItem.Item(
                    secondNorm(
                        "first",
                        0,
                        title,
                        score
                    )
                )
            )
        }
        // The three marker items follow all model rows in Footer, Bottom, Header order;
        // SecondNormAdapter decides how each one renders.
        firstDataList.add(SecondNormAdapter.DataItem.Footer(""))
        firstDataList.add(SecondNormAdapter.DataItem.Bottom(""))
        firstDataList.add(SecondNormAdapter.DataItem.Header(""))
        val firstNormAdapter = SecondNormAdapter(this, firstDataList)
        personalFirstRV!!.adapter = firstNormAdapter
        personalFirstRV!!.adapter!!.notifyDataSetChanged()
    }

    fun initRadarView(data: JSONArray) {
        lableList = ArrayList()
        dataList = LinkedList() //声明为相同类型可以用"集合1+集合2"的方式丰富集合元素
        secondList = ArrayList() //声明为相同类型可以用"集合1+集合2"的方式丰富集合元素
        for (i in 0 until data.size) {
            val firstItem: JSONObject = data.getJSONObject(i)
            lableList.add(firstItem.getString("model_name"))
            dataList.add(firstItem.getString("model_score").toDouble())
            secondList.add(firstItem.getJSONArray("kpi"))
        }
        personalRadarChartView!!.setLableList(lableList)
        dataList.let { personalRadarChartView!!.setDataList(it) }
    }

    /**
     * Only sizes 1 and 2 draw anything. Each circle shows a model name as its unit and the model's
     * score as its value. A tap opens that model's KPIs on page 1 without touching lableList or
     * secondList.
     */
    fun initCircleProgressView(data: JSONArray) {
        if (data.size == 2) {
            //显示两张饼图
            val viewCircleProgressDouble = View.inflate(this, R.layout.personal_circleprogress_two_view, null)
            viewList.add(viewCircleProgressDouble)
            addSecondPage()
            //绑定下层控件
            personalCircleProgressView1 = viewCircleProgressDouble.findViewById(R.id.circle_progress_bar1)
            personalCircleProgressView2 = viewCircleProgressDouble.findViewById(R.id.circle_progress_bar2)
            val firstItem: JSONObject = data.getJSONObject(0)
            val secondItem: JSONObject = data.getJSONObject(1)
            personalCircleProgressView1!!.unit = firstItem.getString("model_name")
            personalCircleProgressView1!!.value = firstItem.getString("model_score").toFloat()
            personalCircleProgressView2!!.unit = secondItem.getString("model_name")
            personalCircleProgressView2!!.value = secondItem.getString("model_score").toFloat()
            personalCircleProgressView1!!.setOnClickListener {
                pager!!.setCurrentItem(1)
                // The pager's second child is taken as the detail page that addSecondPage
                // inflated.
                val view: View = pager!!.getChildAt(1)
                val title: String = firstItem.getString("model_name")
                val kpi: JSONArray = firstItem.getJSONArray("kpi")
                initNormView(view, title, kpi)
            }
            personalCircleProgressView2!!.setOnClickListener {
                pager!!.setCurrentItem(1)
                val view: View = pager!!.getChildAt(1)
                val title: String = secondItem.getString("model_name")
                val kpi: JSONArray = secondItem.getJSONArray("kpi")
                initNormView(view, title, kpi)
            }
        } else if (data.size == 1) {
            val viewCircleProgressOne = View.inflate(this, R.layout.personal_circleprogress_one_view, null)
            viewList.add(viewCircleProgressOne)
            addSecondPage()
            //绑定下层控件
            personalCircleProgressView3 = viewCircleProgressOne.findViewById(R.id.circle_progress_bar3)
            val firstItem: JSONObject = data.getJSONObject(0)
            firstItem.getString("model_name")
            firstItem.getString("model_score").toFloat()
            firstItem.getJSONArray("kpi")
            personalCircleProgressView3!!.unit = firstItem.getString("model_name")
            personalCircleProgressView3!!.value = firstItem.getString("model_score").toFloat()
            personalCircleProgressView3!!.setOnClickListener {
                pager!!.setCurrentItem(1)
                val view: View = pager!!.getChildAt(1)
                val title: String = firstItem.getString("model_name")
                val kpi: JSONArray = firstItem.getJSONArray("kpi")
                initNormView(view, title, kpi)
            }
        }
    }


    /**
     * Fills the detail page found under root: it sets the title and adds one row per kpi entry,
     * then the same three markers. For example, a kpi array of 3 entries yields 6 rows.
     */
    fun initNormView(root: View, title: String, kpi: JSONArray) {

        //绑定下层控件
        personalRV = root.findViewById(R.id.personalRV)
        second_title_textView = root.findViewById(R.id.title_textView)
        personalRV!!.layoutManager = LinearLayoutManager(this)
        // mNormData is reused across calls, so it is emptied before refilling; otherwise old rows
        // would remain in front of the new ones.
        mNormData.clear()
        second_title_textView!!.text = title
        for (i in 0 until kpi.size) {
            // Each element is reparsed from its string form, so entries must be JSON objects that
            // hold kpi_name and kpi_score.
            val jsonObject = JSONObject.parseObject(kpi[i].toString())
            val title: String = jsonObject.getString("kpi_name")
            val score: String = jsonObject.getString("kpi_score")
            mNormData.add(
                SecondNormAdapter.DataItem.Item(
                    secondNorm(
                        "second",
                        0,
                        title,
                        score
                    )
                )
            )
        }
        mNormData.add(SecondNormAdapter.DataItem.Footer(""))
        mNormData.add(SecondNormAdapter.DataItem.Bottom(""))
        mNormData.add(SecondNormAdapter.DataItem.Header(""))
        val secondNormAdapter = SecondNormAdapter(this, mNormData)
        personalRV!!.adapter = secondNormAdapter
        personalRV!!.adapter!!.notifyDataSetChanged()

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Releases this activity's receiver and then the current adapter's registration before the
        // superclass teardown.
        localBroadcastManager!!.unregisterReceiver(localReceiver) //三个步骤，解除注册。
        myExpandableListAdapter?.unregisterReceiver()
        super.onDestroy()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Of the three page-change callbacks, only selection does any work: it stores the current
     * index as the pager's tag.
     */
    override fun onPageSelected(position: Int) {
        pager!!.setTag(position)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    //内部类，接收广播
    inner class LocalReceiver : BroadcastReceiver() {
        /**
         * Returns early for any other action, even though the filter already limits which actions
         * arrive.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "com.milevex.cloudmanager.LOCAL_BROADCAST") {
                return
            }
            val cTitle: String? = intent?.getStringExtra("cTitle")
            // Only a label of the last list or radar load is handled here; the rule groups'
            // charts send their models' labels to their adapter. lableList and secondList are
            // filled in the same loop, so one index picks both the title and its kpi array.
            if (cTitle != null && lableList.contains(cTitle)) {
                // Switches to page 1 before filling it, so the page shown is the one rebuilt. For
                // example, a cTitle at index 2 of lableList opens secondList[2].
                pager!!.setCurrentItem(1)
                val viewSecondNorm: View = pager!!.getChildAt(1)
                initNormView(viewSecondNorm, lableList[lableList.indexOf(cTitle)], secondList[lableList.indexOf(cTitle)])
            }
        }
    }
}
