/*
 * Hosts the main tab screen and drives the recording badge from its center button, with that
 * button's meaning set by the tab layout's current state. init starts the Bluetooth status service
 * and loads the stored user id into Constant. It then wires the ZebraTabLayout to its fragment
 * container, state view and alert bar, and registers it in ZebraTabLayoutInstance so other code
 * can read and change its state. It also fetches the user id, builds the runnable that fills
 * Constant.topView, re-posts failed record uploads kept in MyFileDB and checks for a newer app
 * version. Runtime permissions form a chain: request code 1001 asks for Bluetooth or location, and
 * only when every item is granted does requestBluePermission follow with code 2. Shared state
 * lives in Constant: the user id, the connection flag, the recording flag and queue, and the
 * alert's pending lists and counters.
 */
package com.milevex.cloudmanager.ui

import android.Manifest
import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.common.formatSecondsToHMS
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.services.BlueToothStatusService
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.ui.manager.ZebraTabLayoutInstance
import com.milevex.cloudmanager.ui.manager.view.tablayout.TabClickListener
import com.milevex.cloudmanager.ui.mine.rule.RuleActivity
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.BleModel
import com.milevex.cloudmanager.user.blueconnect.BleToothUtil
import com.milevex.cloudmanager.user.blueconnect.BleUtil
import com.milevex.cloudmanager.user.blueconnect.BlueToothConnectActivity
import com.milevex.cloudmanager.utils.SPUtil
import com.milevex.cloudmanager.utils.audio.Recorder
import com.milevex.cloudmanager.utils.getDateTime
import com.milevex.cloudmanager.utils.getVerCode
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.popupwindow.FileListPopupWindow
import com.milevex.cloudmanager.version.UpdateVersionDialog
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraStateView
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout
import com.milevex.cloudmanager.ui.manager.view.tablayout.getState
import com.milevex.cloudmanager.ui.manager.view.tablayout.setState

class MainActivity : BaseActivity() {
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity (the main
     * thread), so the runnable posted after a start tap can touch views.
     */
    private val handler = Handler()
    /**
     * Stays null until setUpRunnable runs in init; the START branch of centerClickListener
     * dereferences it with !!, so that assignment must come first.
     */
    private var runnable : Runnable? = null
    /**
     * The views below are looked up on first access, not at construction, so they resolve only
     * after the content view from getViewId is in place.
     */
    private val container by lazy { findViewById<ConstraintLayout>(R.id.container) }
    private val frameLayout by lazy { findViewById<FrameLayout>(R.id.frameLayout) }
    private val tabLayout by lazy { findViewById<ZebraTabLayout>(R.id.tabLayout) }
    private val zebraState by lazy { findViewById<ZebraStateView>(R.id.zebraState) }
    private val alertView by lazy { findViewById<ConstraintLayout>(R.id.alertView) }
    private val alertTitle by lazy { findViewById<TextView>(R.id.alertTitle) }
    private val alertInfo by lazy { findViewById<TextView>(R.id.alertInfo) }
    private val alertImageView by lazy { findViewById<View>(R.id.alertImageView) }
    private val alertButton by lazy { findViewById<View>(R.id.alertButton) }
    // Built on first use (uploadFailRecord), after init() has loaded Constant.userId from
    // preferences.
    private val recordDB by lazy { MyFileDB(this, Constant.userId) }
    /**
     * Connected maps to START and anything else to CONNECT; this replaces whatever state the
     * layout held before, including PREPARE, PAUSE or CONTINUE.
     */
    override fun observerUI() {
        if (Constant.isConnect){
            tabLayout.setState(ZebraTabLayout.START)
        }else{
            tabLayout.setState(ZebraTabLayout.CONNECT)
        }
        // The stored user id is copied back into Constant on every refresh, so a value saved by
        // fetchUserId reaches it.
        Constant.userId = SPUtil.get(this,"user_id","").toString()

    }

    override fun initListener() {
    }

    override fun getViewId(): Int {
        return R.layout.activity_main
    }

    /**
     * Handed to BleModel.bleToothUtil by reConnDevice just before it connects.
     */
    private var ble4Util: BleToothUtil? = null
    /**
     * The steps run in a set order: the user id is read before anything uses recordDB, and the tab
     * listener is installed before setUpRunnable, which is safe because taps arrive only after
     * init returns.
     */
    override fun init(savedInstanceState: Bundle?) {
        //启动服务
        startService(Intent(this, BlueToothStatusService::class.java))

        // With no stored id this yields an empty string, and recordDB's lazy constructor captures
        // whatever value is here when uploadFailRecord first reads it.
        Constant.userId = SPUtil.get(this,"user_id","").toString()
        tabLayout.initZebraTabLayout(supportFragmentManager,frameLayout.id,frameLayout,this)
        tabLayout.attachZebraState(zebraState)
        // The tab layout calls this to show, restyle or hide the alert bar; see alertViewSetting
        // for the state codes.
        tabLayout.alertSettingListener = ::alertViewSetting
        // Makes the layout reachable without a reference to this activity, as in reConnDevice's
        // connection callback.
        ZebraTabLayoutInstance.set(tabLayout)
        tabLayout.setTabClickListener(object: TabClickListener{
            override fun leftClickListener() {
                DLog.log("leftClickListener: left")
            }

            override fun rightClickListener() {
                DLog.log("leftClickListener: right")
            }

            override fun centerClickListener() {
                // getState is read again in each branch, and PAUSE and CONTINUE taps do nothing
                // here.
                if (tabLayout.getState() == ZebraTabLayout.PREPARE) {
                    startActivity(Intent(this@MainActivity, RuleActivity::class.java), null)
                } else if (tabLayout.getState() == ZebraTabLayout.CONNECT) {
                    //获取蓝牙、定位权限，跳转连接设备页面
                    val hasLocationPermission = locationPermission()
                    // From S on, scanning has its own runtime permission; before S, location is
                    // what gates a scan, so the location result is reused.
                    val hasScanPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        scanPermission()
                    } else {
                        hasLocationPermission
                    }
                    if (!hasScanPermission) {
                        // Code 1001 asks for the Bluetooth set on S and later, or location before
                        // S. Once granted, its answer asks for location (code 2, see
                        // onRequestPermissionsResult): a request made while another is open is
                        // refused at once.
                        initPermission()
                    } else {
                        //跳转连接设备去
                        val intent = Intent(this@MainActivity, BlueToothConnectActivity::class.java)
                        startActivity(intent)
                    }

                    //存储写入权限
                    if (!writePermission()) {
                        // Asked with code 1, which onRequestPermissionsResult ignores, so its
                        // answer starts nothing further.
                        requestWritePermission()
                    }
                } else if (tabLayout.getState() == ZebraTabLayout.START) {
                    // State 300 records nothing (a recording is state 400): isRecording here marks
                    // a file the sync loop is fetching from the badge. The tap stops that transfer:
                    // the current executorRecord is queued on loopDatas again and APP+OFF is sent.
                    // Because isRecording is cleared first, the block below also runs in the same
                    // tap, creating a file and sending APP+STA, so the recording starts.
                    if(Constant.isRecording){
                        Constant.isRecording = false
                        //录音暂停
                        if(Constant.executorRecord!=null){
                            Constant.loopDatas.offer(Constant.executorRecord!!)
                        }
                        // Requires BleModel.bleToothUtil to be set; with null the !! throws before
                        // any command goes out.
                        BleModel.bleToothUtil!!.send("APP+OFF")
                    }
                    if(!Constant.isRecording){
                        try {
                            // A false result skips recorder setup, and any exception is swallowed;
                            // either way APP+STA is still sent and the runnable still posted.
                            if(Recorder.createFilename(this@MainActivity,Constant.userId)){
                                Recorder.setUpRecorder()
                            }
                        } catch (e: Exception) {
                        }

                    BleModel.bleToothUtil!!.send("APP+STA")
                    // After 1.5 s the runnable reads the tab state again: PAUSE fills the
                    // recording banner, CONTINUE the paused one, and any other state leaves the
                    // banner as it was.
                    handler.postDelayed(runnable!!, 1500)
                    }

                } else if (tabLayout.getState() == ZebraTabLayout.PAUSE) {
                } else if (tabLayout.getState() == ZebraTabLayout.CONTINUE) {
                }
            }


            // A long press ends the recording: the shown time is reset to zero, APP+SAVE is sent
            // and the file list is refreshed; the tab state is not changed here.
            override fun centerLongFinishClickListener() {
                //结束录音
                ZebraTabLayoutInstance.get().setRecordingTime(formatSecondsToHMS(0))
                BleModel.bleToothUtil!!.send("APP+SAVE")
                tabLayout.notifyFileList()
            }

        })

        // The next three calls run in sequence without waiting for one another's network replies.
        fetchUserId()

        setUpRunnable()

        uploadFailRecord()
        getBackVersion()
    }

    override fun onBundle(bundle: Bundle) {
    }

    /**
     * The chain to requestBluePermission needs a non-empty result, because all() on an empty array
     * is true and an interrupted request returns no results. One denial also stops the chain, and
     * codes 1 and 2 end here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            requestBluePermission()
        }
    }


    override fun onDestroy() {
        DLog.log("HomeFragment: destory..........")
        super.onDestroy()
        // super.onDestroy runs first; the popup and the tab fragments are cleared afterwards.
        FileListPopupWindow.create().clearFileStreamWindow()
        tabLayout.onClearFragment()
    }

    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    var lastTime: Long = 0

    /**
     * Example: presses at t and t+1500 ms finish the activity; presses at t and t+2500 ms toast
     * twice, and the second press restarts the window. Other keys return false without calling
     * super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastTime <= 2000) {
                finishAfterTransition()
            } else {
                lastTime = System.currentTimeMillis()
                toast(this, "再按一次退出程序")
            }
            true
        } else false
    }

    /**
     * 开始上传失败的请求
     */
    private fun uploadFailRecord(){
        // Each stored row is re-posted; only a success callback deletes it by id, so failed rows
        // stay for the next launch.
        val list = recordDB.selectAll()
        // An empty table gives an empty range, so nothing is posted.
        for (i in 0..< list.size){
            val records = list[i]
            var url= Constant.startRecord
            var fileInfo = "[{\"file_name\":\"${records.name}\",\"start_time\":\"${records.createDate}\",\"project_id\":\"${records.projectId}\"}]"
            // Style 1 marks an end record, posted to endRecord with end_time; any other style goes
            // to startRecord with start_time. Both use the stored createDate.
            if(records.style==1){
                url = Constant.endRecord
                fileInfo = "[{\"file_name\":\"${records.name}\",\"end_time\":\"${records.createDate}\",\"project_id\":\"${records.projectId}\"}]"
            }
            // remark comes from com.milevex.cloudmanager.Constant, not the user Constant imported
            // above.
            val maps = hashMapOf("remark" to com.milevex.cloudmanager.Constant.remark, "file_type" to "3", "file_info" to fileInfo)
            // One request per row, started in a loop without waiting, so their callbacks may
            // complete in any order.
            requestBackData(url,"post",this,maps,{
                recordDB.deleteVoice(records.id)
            },{})
        }
    }

    private fun fetchUserId(){
        val map = HashMap<String, String>()
        // Expects a body of the form {"data":{"user_id":...}}. The id is saved to preferences and
        // to Constant, and observerUI copies the stored value back on each refresh.
        requestBackData(baseUrl+"user/information","get",this,map,{
            val userId = JSON.parseObject(it).getJSONObject("data").getString("user_id")
            SPUtil.put(this,"user_id",userId)
            Constant.userId = userId
        },{
        })
    }
    /**
     * Installs ble4Util as the shared Bluetooth util and connects to Constant.macAddress.
     */
    private fun reConnDevice() {
        //连接设备
        BleModel.bleToothUtil = ble4Util
        ble4Util!!.connect(Constant.macAddress, object : BleUtil.CallBack {
            override fun StateChange(state: Int, newState: Int) {
                //解析连接状态
                val stateText = when (newState) {
                    0 -> "连接失败"
                    1 -> "连接设备中"
                    2 -> "连接成功"
                    3 -> "断开连接中"
                    else -> null
                }
                if (stateText == "连接成功") {
                    Constant.isConnect = true

                    // Only a layout still waiting at CONNECT moves to START, so a layout in
                    // PREPARE or a recording state keeps its state.
                    if(ZebraTabLayoutInstance.get().getState() == ZebraTabLayout.CONNECT){
                        ZebraTabLayoutInstance.get().setState(ZebraTabLayout.START)
                    }
                }
            }

            override fun ReadValue(value: String?) {
            }

        })
    }
    /**
     * Only coarse location is checked here, and it also decides the pre-S scan check.
     */
    private fun locationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun scanPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
    }
    private fun requestWritePermission() {
        requestPermissions(arrayOf(permission.WRITE_EXTERNAL_STORAGE), 1)
    }

    private fun writePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Filled by initPermission with the set that matches the API level.
     */
    private val mPermissionList: MutableList<String> = ArrayList()
    private fun initPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionList.add(permission.BLUETOOTH_SCAN)
            mPermissionList.add(permission.BLUETOOTH_ADVERTISE)
            mPermissionList.add(permission.BLUETOOTH_CONNECT)
        } else {
            mPermissionList.add(permission.ACCESS_COARSE_LOCATION)
            mPermissionList.add(permission.ACCESS_FINE_LOCATION)

        }
        if (mPermissionList.size > 0) {
            ActivityCompat.requestPermissions(this, mPermissionList.toTypedArray(), 1001)
        }
    }
    private fun requestBluePermission() {
        // Up to P (API 28) there is no separate background location permission, so only fine and
        // coarse are checked.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            //旧版本
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), 2
                )
            }
        } else {
            //安卓10及以上 增加后台定位权限
            // Asked only on 10: from 11 the system refuses a request that joins background to
            // foreground location, so there foreground location is asked alone.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // On R and later a missing background grant alone still leads here, and the
                // request again asks only for fine and coarse.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ).take(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 2 else 3).toTypedArray(), 2
                )
            }
        }
    }


    /**
     * Expects data.versionCode, data.version and data.updateContent. The last two go into Constant
     * whether or not a dialog is shown.
     */
    private fun getBackVersion(){
        requestBackData(
            baseUrl+"appVersion",
            "get",
            this,
            hashMapOf("type" to "android"),
            {
                val resultObject = JSONObject.parseObject(it)
                val versionCode = resultObject.getJSONObject("data").getIntValue("versionCode")
                Constant.version = resultObject.getJSONObject("data").getString("version")
                Constant.updateContent = resultObject.getJSONObject("data").getString("updateContent")
                val currentCode = getVerCode(this)
                // Example: server 12 against installed 11 opens the dialog, while 11 against 11
                // does nothing; fastjson's getIntValue gives 0 for a missing field, which never
                // exceeds a positive installed code.
                if(versionCode>currentCode){
                    val dialog = UpdateVersionDialog(this, R.style.MyDialog)
                    dialog.show()
                    // Touching outside the dialog does not close it.
                    dialog.setCanceledOnTouchOutside(false)
                }
            },
            {

            })
    }

    /**
     * Built once in init and reused on every start tap; Constant.topView must be assigned before
     * it first runs.
     */
    private fun setUpRunnable() {
        runnable = Runnable {
            if(tabLayout.getState()== ZebraTabLayout.PAUSE){
                Constant.topView.visibility = View.VISIBLE
                // The pattern gives year, month and day with Chinese unit characters and 24-hour
                // time; month and day are not zero-padded.
                Constant.recordTime = getDateTime(
                    System.currentTimeMillis().toString(),
                    "yyyy年M月d日 HH:mm"
                )
                Constant.topView.findViewById<TextView>(R.id.fileName).text = Constant.blueFileName
                // PAUSE shows the recording text ("Recording..." with a "Pause recording" button);
                // CONTINUE shows the paused text ("Paused..." with a "Continue recording" button).
                Constant.topView.findViewById<TextView>(R.id.runBoolean).text = "录音中..."
                Constant.topView.findViewById<Button>(R.id.btnView).text = "暂停录音"
                Constant.topView.findViewById<TextView>(R.id.fileTime).text = Constant.recordTime
            }else if(tabLayout.getState()== ZebraTabLayout.CONTINUE){
                Constant.topView.findViewById<TextView>(R.id.runBoolean).text = "暂停中..."
                Constant.topView.findViewById<Button>(R.id.btnView).text = "继续录音"
            }
        }
    }

    /**
     * 警告条参数设置：
     * state 决定背景与图标
     */
    private fun alertViewSetting(state: Long, title: String = "", info: String = "", isShow: Boolean = true){

        // Listeners are replaced on every call and capture that call's state: 5 is blue, 6 is
        // green, and 7 or 8 is red; other values leave the background alone.
        alertView.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                // A press shows the darker variant of the current colour.
                MotionEvent.ACTION_DOWN -> {
                    if(state==5L){
                        alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_blue_down, null)
                    }else if(state==7L||state==8L){
                        alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_red_down, null)
                    }else if(state==6L){
                        alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_green_down, null)
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                }

                else -> {
                    // UP, CANCEL and any other action except MOVE restore the normal variant.
                    if(state==5L){
                        alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_blue, null)
                    }else if(state==7L||state==8L){
                        alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_red, null)
                    }else if(state==6L){
                        alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_green, null)
                    }
                }
            }
            // Returning false leaves the touch unconsumed, so the view still handles the click and
            // the listener below fires.
            false
        }

        // Tapping anywhere on the bar opens the file stream popup anchored to it.
        alertView.setOnClickListener{
            FileListPopupWindow.create().createFileStreamWindow(this,alertView)
        }

        // When hidden, the listeners above are still installed for the next show.
        if(isShow){
            alertView.visibility = View.VISIBLE
            val set = ConstraintSet()
            // Cloned from the current layout so only the alert's bottom anchor changes: 24dp above
            // zebraState when it is shown, otherwise above tabLayout.
            set.clone(container)
            // The bar's bottom anchor follows zebraState only while the tab layout reports it
            // shown.
            if(tabLayout.mZebraViewShow){
                set.connect(R.id.alertView, ConstraintSet.BOTTOM,R.id.zebraState,ConstraintSet.TOP,resources.getDimension(R.dimen.dp_24).toInt())
            }else{
                set.connect(R.id.alertView, ConstraintSet.BOTTOM,R.id.tabLayout,ConstraintSet.TOP,resources.getDimension(R.dimen.dp_24).toInt())
            }
            set.applyTo(container)

            alertTitle.text = title
            alertInfo.text = info
            // State 5 shows the start icon, and its go button opens the same popup as tapping the
            // bar.
            if(state==5L){
                alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_blue, null)
                alertImageView.background = ResourcesCompat.getDrawable(resources, R.drawable.alert_start, null)
                alertButton.background = ResourcesCompat.getDrawable(alertButton.resources, R.drawable.alert_go, null)
                alertButton.setOnClickListener {
                    FileListPopupWindow.create().createFileStreamWindow(this,alertView)
                }
            }else if(state==7L||state==8L||state==6L){
                if(state==7L||state==8L){
                    alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_red, null)
                }else if(state==6L){
                    alertView.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_card_green, null)
                }
                if(state==7L){
                    alertImageView.background = ResourcesCompat.getDrawable(resources, R.drawable.alert_error, null)
                }else if(state==8L){
                    alertImageView.background = ResourcesCompat.getDrawable(resources, R.drawable.alert_pause, null)
                }else if(state==6L){
                    alertImageView.background = ResourcesCompat.getDrawable(resources, R.drawable.alert_success, null)
                }

                alertButton.background = ResourcesCompat.getDrawable(alertButton.resources, R.drawable.alert_close, null)
                alertButton.setOnClickListener {
                    // Dismissing empties both pending lists and zeroes their finish counters, so
                    // the next batch counts from 0.
                    Constant.waitEncode.clear()
                    Constant.waitSysn.clear()
                    Constant.encodeFinish=0
                    Constant.sysnFinish=0
                    alertView.visibility = View.GONE
                }
            }

        }else{
            alertView.visibility = View.GONE
        }
    }
}
