/*
 * Shows one user's profile header and list of records. The profile fields and the user id come
 * from intent extras. The id is posted to the record/list endpoint, and the data array in the
 * response becomes FileAdapter rows on a RecyclerView. onCreate sets up the title bar and calls
 * initView, which binds the views and reads the extras before calling initData, so userId is set
 * before the request is built.
 */
package com.milevex.cloudmanager.ui.files

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.ui.files.data.MyFile
import com.milevex.cloudmanager.ui.files.ui.FileAdapter
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.setHTTPImage
import com.milevex.cloudmanager.utils.toast

class PersonalRecordActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    private var personalIcon: ImageView? = null
    private var personalName: TextView? = null
    private var personalRule: TextView? = null
    private var personalFileIcon: ImageView? = null
    private lateinit var personalRV: RecyclerView

    val viewList = ArrayList<View>()
    /**
     * Holds the rows for FileAdapter; initRecordRecycleView appends to this list and does not
     * clear it first.
     */
    val mRecordData = ArrayList<FileAdapter.DataItem>()
    /**
     * Set from the userId extra in initView, and stays empty when the activity starts without
     * extras.
     */
    var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_personalrecord)

        findViewById<TextView>(R.id.title_textView).text = "文件"
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            finish()
        }

        initView()
    }

    fun initView() {
        personalIcon = findViewById(R.id.personalIcon)
        personalName = findViewById(R.id.personalName)
        personalRule = findViewById(R.id.personalRule)
        personalFileIcon = findViewById(R.id.personalFileIcon)
        personalRV = findViewById(R.id.personalRecordRV)
        personalFileIcon!!.setOnClickListener {
            finish()
        }

        // Each of the four extras is asserted non-null, so whenever extras are present, portrait,
        // userName, projectName and userId must all be present as strings.
        if (intent.extras != null) {
            setHTTPImage(personalIcon!!, intent.extras!!.getString("portrait")!!)
            personalName!!.text = intent.extras!!.getString("userName")!!
            personalRule!!.text = intent.extras!!.getString("projectName")!!
            userId = intent.extras!!.getString("userId")!!
        }

        initData()
    }

    fun initData() {
        val map = HashMap<String, String>()
        map["user_id"] = userId
        // On success the response is expected to be a JSON object whose data field is an array of
        // record objects; on error the error text is shown as a toast.
        requestBackData("${baseUrl}record/list", "post", this, paramsMap = map, success = {
            val dataJson: JSONObject = JSONObject.parseObject(it)
            initRecordRecycleView(dataJson.getJSONArray("data"))
        }, error = {
            toast(this, it)
        })
    }

    fun initRecordRecycleView(records: JSONArray) {
        for(i in records.indices){
            val json = JSONObject.parseObject(records[i].toString())
            var file_size: Int? = null
            var totalScore: String? = null
            var file_time: Int? = null
            // Each number or score field is read in its own try block, so a failed conversion
            // leaves only that field null and the rest of the record is still built.
            try {
                file_size = json.getIntValue("file_size")
            } catch (e: Exception) {
            }
            try {
                totalScore = json.getString("total_score")
            } catch (e: Exception) {
            }
            try {
                file_time = json.getIntValue("file_time")
            } catch (e: Exception) {
            }

            val myFile = MyFile(    //存储在接口文件中的数值
                json.getString("file_show_name"),
                file_size,
                json.getString("status"),
                totalScore,
                json.getString("project_name"),
                json.getString("record_id"),
                json.getString("oss_path"),
                json.getString("start_time"),
                file_time,
                json.getString("project_id"),
                json.getString("status_en")
            )
            val item = FileAdapter.DataItem.Item(myFile)
            mRecordData.add(item)
        }
        // After all the record rows, the Footer, Bottom and Header markers are added in that
        // order, so three records give six entries with Header last.
        mRecordData.add(FileAdapter.DataItem.Footer)

        mRecordData.add(FileAdapter.DataItem.Bottom)
        mRecordData.add(FileAdapter.DataItem.Header)

        // A new adapter is created and attached each time this method runs.
        val personAdapter = FileAdapter(this, mRecordData)
        personalRV.adapter = personAdapter
        personalRV.setHasFixedSize(true)
        personalRV.layoutManager = LinearLayoutManager(this)
    }

    /**
     * The ViewPager page change callbacks do nothing in this activity.
     */
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {

    }

    override fun onPageSelected(position: Int) {
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
