/*
 * Shows one user's record statistics and a per-project score list, and reloads both when the
 * time-range spinner fires. The user id comes from the fragment arguments, or from the "user_id"
 * stored through SPUtil when the arguments hold none. initView binds the views, sizes two cards
 * against the screen width and installs the spinner listener, which calls initData with a type
 * code. initData sends two POST requests with the same user_id and type: one fills the summary
 * text views, and the other rebuilds the group and child lists and a new MyExpandableListAdapter.
 * That adapter's receiver is unregistered when the adapter is replaced or the view is destroyed.
 */
package com.milevex.cloudmanager.ui.files

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseFragment
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.utils.SPUtil
import com.milevex.cloudmanager.utils.requestBackData

class DataFragment : BaseFragment() {

    private var personalIcon:ImageView? = null
    private var personalName: TextView? = null
    private var personalRule:TextView? = null
    private var personalFileIcon:ImageView? = null
    private var personalQualityNum:TextView? = null
    private var personalQualityLevel:TextView? = null
    private var personalCustomerNum:TextView? = null
    private var personalReceptionNum:TextView? = null
    private var personalSpinner:Spinner? = null
    private var personalCustomer:ConstraintLayout? = null
    private var personQuality:ConstraintLayout? = null
    private var personalReception:ConstraintLayout? = null
    private var personalReceptionHourNum:TextView? = null
    private var personalReceptionMinNum:TextView? = null
    private var personalReceptionHourTime:TextView? = null
    private var elv: ExpandableListView? = null
    private var myExpandableListAdapter: MyExpandableListAdapter? = null
    private var viewList = ArrayList<View>()
    /**
     * Stays empty until onBundle or observerUI fills it.
     */
    private var userId:String = ""
    /**
     * Group titles, with each group's one-element child list at the same index in resultLevel2;
     * both are cleared and refilled on each linkScoreData response.
     */
    private val resultLevel1 = arrayListOf<String>()
    private val resultLevel2 = arrayListOf<ArrayList<String>>()

    override fun onBundle(bundle: Bundle) {
        userId = bundle.getString("id","")
    }

    override fun observerUI() {
        // Falls back to the stored id only when the arguments gave none.
        if (userId.isEmpty()){
            userId = SPUtil.get(requireActivity(), "user_id","").toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 绑定布局
        val view = inflater.inflate(R.layout.activity_personaldata,null)
        initView(view)
        return view
    }
    fun initView(root:View) {
        personalIcon = root.findViewById(R.id.personalIcon)
        personalName = root.findViewById(R.id.personalName)
        personalRule = root.findViewById(R.id.personalRule)
        personalFileIcon = root.findViewById(R.id.personalFileIcon)
        personalSpinner = root.findViewById(R.id.personalCheckTimeSpinner)
        personalQualityNum = root.findViewById(R.id.personalQualityNum)
        personalQualityLevel = root.findViewById(R.id.personalQualityLevel)
        personalCustomerNum = root.findViewById(R.id.personalCustomerNum)
        personalReceptionNum = root.findViewById(R.id.personalReceptionNum)
        personalReceptionHourNum = root.findViewById(R.id.personalReceptionHourNum)
        personalReceptionMinNum = root.findViewById(R.id.personalReceptionMinNum)
        personalReceptionHourTime = root.findViewById(R.id.personalReceptionHourTime)
        elv = root.findViewById(R.id.ruleList)

        elv?.overScrollMode = View.OVER_SCROLL_NEVER

        // Must run after elv is found, since listener() dereferences it with !!.
        listener()

        personQuality = root.findViewById(R.id.personQuality)
        personalCustomer = root.findViewById(R.id.personalCustomer)
        personalReception = root.findViewById(R.id.personalReception)

        // 获取规则卡片的宽度
        val qualityWidth = personQuality!!.layoutParams.width
        //获取屏幕的尺寸
        val dm: DisplayMetrics = DisplayMetrics()
        // If the fragment has no activity, dm keeps a zero width.
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // Uses the quality card's declared layout width, not a measured one; with a 400px card on
        // a 1080px screen at density 3, 46dp is 138px, so each card gets (1080 - 400 - 138) / 2 =
        // 271px.
        val desiredWidth: Int = dm.widthPixels - qualityWidth
        //单张卡片实际的宽度
        val cardWidth : Int = (desiredWidth - dip2px(requireContext(),46f))/2

        // Only the width changes; the height is written back unchanged, and assigning layoutParams
        // again makes the view pick up the new width.
        val customerParams = personalCustomer!!.layoutParams
        customerParams.apply {
            this.width = cardWidth
            this.height = customerParams.height
        }
        personalCustomer!!.layoutParams = customerParams
        val receptionParams = personalReception!!.layoutParams
        receptionParams.apply {
            this.width = cardWidth
            this.height = receptionParams.height
        }
        personalReception!!.layoutParams = receptionParams
        // The offset is in pixels, not dp.
        personalSpinner!!.setDropDownHorizontalOffset(50)
        personalSpinner!!.setOnItemSelectedListener(object :AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Maps spinner labels to the type codes sent to the server: 昨日 to 1, 今日 to 3, 全部
                // to 4, and any other label to 2.
                if (personalSpinner!!.selectedItem.toString() == "昨日"){
                    initData("1")
                }else if (personalSpinner!!.selectedItem.toString() == "今日"){
                    initData("3")
                }else if (personalSpinner!!.selectedItem.toString() == "全部"){
                    initData("4")
                }else{
                    initData("2")
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                initData("4")
            }
        })
        personalSpinner!!.setSelection(0,false)
    }
    fun initData(type:String){
        viewList = ArrayList()
        val pushFiles = HashMap<String, String>()
        pushFiles["user_id"] = userId
        pushFiles["type"] = type
        // The error callback is empty, so a failed request leaves the previous values on screen.
        requestBackData(baseUrl + "record/allDatas", "post",requireContext(),pushFiles,{
            var minutes : String
            minutes = "0"
            val result = JSONObject.parseObject(it)
            personalQualityNum!!.text = result.getJSONObject("data").getString("record_kpi_score")
            personalQualityLevel!!.text = result.getJSONObject("data").getString("record_kpi_status")
            personalCustomerNum!!.text = result.getJSONObject("data").getString("record_count")
            personalReceptionNum!!.text = result.getJSONObject("data").getString("day_count")
            try {
                // For a record_time of 3小时05分钟, the text after the hours marker becomes 05 once 分钟
                // is removed, and one leading zero is dropped to give 5; a value without the hours
                // marker throws here, is caught, and minutes stays 0.
                minutes = result.getJSONObject("data").getString("record_time").split("小时")[1].replace("分钟","")
                if (minutes.length >= 2){
                    if(minutes.startsWith("0")){
                        minutes = minutes.subSequence(1,minutes.length).toString()
                    }
                }
            } catch (e: Exception) {
            }
            // Everything before the hours marker is shown as hours, so a value without the marker
            // shows the whole string here.
            personalReceptionHourNum!!.text = result.getJSONObject("data").getString("record_time").split("小时")[0]
            personalReceptionMinNum!!.text = minutes
            personalReceptionHourTime!!.text = result.getJSONObject("data").getString("record_time_avg") + "分钟"
        },{
        })
        val pushFile = HashMap<String, String>()
        pushFile["user_id"] = userId
        pushFile["type"] = type
        // Uses the same user_id and type as the summary request; this response drives the
        // expandable list.
        requestBackData(baseUrl + "record/linkScoreData", "post",requireContext(),pushFile,{

            val data = JSONObject.parseObject(it)
            val resultObj = data.getJSONArray("data")

            // Clearing first stops repeated spinner changes from appending to the previous
            // results.
            resultLevel1.clear()
            resultLevel2.clear()


            for (i in resultObj.indices) {
                val each = resultObj.getJSONObject(i)
                resultLevel1.add(each.getString("project_name"))
                val lowerLevel = arrayListOf<String>()
                // Each group gets exactly one child: the left object as JSON text, then &, then
                // the right array as text.
                lowerLevel.add(each.getJSONObject("left").toString() + "&" + each.getJSONArray("right"))
                resultLevel2.add(lowerLevel)
            }
            // The adapter replaced here stops taking chart clicks.
            myExpandableListAdapter?.unregisterReceiver()
            myExpandableListAdapter = MyExpandableListAdapter(resultLevel1, resultLevel2, context)

            // Removes the default expand indicator.
            elv!!.setGroupIndicator(null)
            elv!!.setAdapter(myExpandableListAdapter)
        },{
        })
    }
    /**
     * Both click handlers return false, which leaves expanding and collapsing to the list's
     * default handling.
     */
    private fun listener() {
        //展开事件
        elv!!.setOnGroupClickListener { _, _, _, _ ->
            false
        }
        //点击子item事件
        elv!!.setOnChildClickListener { _, _, _, _, _ ->
            false
        }
        //父级要求唯一展开，如需二级，倒退到二级对应修改
        //要求弹出唯一展开
        elv!!.setOnGroupExpandListener { groupPosition ->
            val groupCount = elv!!.expandableListAdapter.groupCount
            // Collapses every other group, so at most one group stays open.
            for (i in 0 until groupCount) {
                //判断是否是同个父级
                if (groupPosition != i) {
                    //收起其他分组
                    elv!!.collapseGroup(i)
                }
            }
        }
    }
    //将dp转为px
    fun dip2px(context: Context, dpValue: Float): Int {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 46dp at
        // density 2.75 is 126.5, plus 0.5 gives 127.
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    //将px转为dp
    fun px2dip(context: Context, pxValue: Float): Int {
        // Uses the same rounding in the other direction: 127px at density 2.75 is about 46.2,
        // which gives 46.
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    override fun onDestroyView() {
        // Unregisters the current adapter's receiver before the view goes away, so the receiver
        // does not outlive it.
        myExpandableListAdapter?.unregisterReceiver()
        super.onDestroyView()
    }

    override fun init(savedInstanceState: Bundle?) {

    }
    override fun initListener() {

    }

    override fun getViewId(): Int {
        return R.layout.activity_personaldata
    }

}
