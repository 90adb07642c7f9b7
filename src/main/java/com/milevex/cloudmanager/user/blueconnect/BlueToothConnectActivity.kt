/*
 * Lists Bluetooth devices to connect to, connects to the one the user picks, and deletes
 * recordings held on the connected device. onCreate builds the two list adapters, resets
 * BleToothUtil and starts a scan through findDevice, while onResume fills the history list from
 * the server. A tap on a row's connect control (mListener) stops the scan and connects; the link's
 * state callbacks post numbered messages to blueHandler, which updates the tapped row and the
 * shared state. The clear control (mclearListener) checks for unsynced recordings and then posts
 * the runnable built in onResume, which makes blueHandler send one delete command per recording.
 * Connection state is shared with other screens through Constant (isConnect, macAddress, blueName,
 * recordList) and BleModel.bleToothUtil.
 */
package com.milevex.cloudmanager.user.blueconnect

import android.app.AlertDialog
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import com.alibaba.fastjson.JSONObject
import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.common.showToast
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.ui.manager.ZebraTabLayoutInstance
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraDeviceStateView
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.Constant.backValue
import com.milevex.cloudmanager.user.Constant.blueName
import com.milevex.cloudmanager.user.Constant.currentSize
import com.milevex.cloudmanager.user.Constant.isRecording
import com.milevex.cloudmanager.user.Constant.macAddress
import com.milevex.cloudmanager.user.Constant.maxSize
import com.milevex.cloudmanager.user.Constant.recordList
import com.milevex.cloudmanager.user.Constant.unUpload
import com.milevex.cloudmanager.user.Constant.waitSysn
import com.milevex.cloudmanager.utils.SPUtil
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.ui.popupwindow.PopupWindowManage

/**
 *  设备连接
 * */
class BlueToothConnectActivity : AppCompatActivity(), AdapterView.OnItemClickListener {
    /**
     * isConnect and runCircle hold the status text and spinner of the row tapped last; mListener
     * sets them, and blueHandler's 99 and 88 branches skip their row updates while isConnect is
     * still null.
     */
    private var isConnect: TextView? = null
    private var runCircle: ImageView? = null
    private var zebraState: ZebraDeviceStateView? = null
    private var blueToothAudio: ListView? = null
    private var historyBlueTooth: ListView? = null
    private var bleadapter: BleAdapter? = null
    private var historyBleadapter: HistoryBleAdapter? = null
    /**
     * onCreate sets its duration to 3000 ms and its repeat count to 200.
     */
    var alphaAnimation = AlphaAnimation(0.3f, 1.0f)
    private var ble4Util: BleToothUtil? = null
    /**
     * Names of devices already added to the nearby list; a scan result is dropped when its name is
     * already here, so two devices sharing a name appear only once.
     */
    private val deviceList = ArrayList<String?>()

    /**
     * Names already added to the history adapter; onResume runs on every return to the screen, and
     * this check keeps the same server entry from being added again.
     */
    private val historyList = ArrayList<String>()
    private var runnable: Runnable? = null
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the one that later runs the delete runnable.
     */
    private var alertHandler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blue_tooth_connect)
        alphaAnimation.duration = 3000L
        alphaAnimation.repeatCount = 200
        //                                    初始化蓝牙
        bleadapter = BleAdapter(this, mListener, mclearListener)
        historyBleadapter = HistoryBleAdapter(this)
        ble4Util = BleToothUtil(this)
        val title = findViewById<View>(R.id.title_textView) as TextView
        title.text = "我的设备"
        val back = findViewById<View>(R.id.back_button) as ImageButton
        blueToothAudio = findViewById<View>(R.id.blue_tooth_audio) as ListView
        val scrollView = findViewById<View>(R.id.scroll_view) as ScrollView
        scrollView.smoothScrollTo(0, 0)
        historyBlueTooth = findViewById<View>(R.id.history_blue_device) as ListView
        back.setOnClickListener {
            setResult(RESULT_CANCELED, intent)
            finish()
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.loading)
        animation.interpolator = LinearInterpolator()
        val imageView = findViewById<View>(R.id.dialog_loading_img) as ImageView
        imageView.startAnimation(animation)
        // close then init resets the helper before findDevice starts scanning with it; findDevice
        // must come after init.
        ble4Util!!.close()
        ble4Util!!.init()
        findDevice()
        zebraState = findViewById<View>(R.id.zebra_state) as ZebraDeviceStateView
        blueToothAudio!!.adapter = bleadapter
        blueToothAudio!!.onItemClickListener = this
        historyBlueTooth!!.onItemClickListener = this
        // When a device is still connected from an earlier visit, the state view shows the stored
        // name, sizes and backValue right away.
        if (Constant.isConnect) {
            zebraState!!.visibility = View.VISIBLE
            zebraState!!.setShow(true)
            zebraState!!.setStateInfo(
                blueName,
                maxSize, currentSize, backValue
            )
        }
    }

    /**
     * Returns at once when the tapped row is the device already connected. Otherwise it takes the
     * name from the row's text into blueName, swaps the status text for the spinner, stops
     * scanning and connects to the row's address.
     */
    private val mListener: BleAdapter.MyClickListener = object : BleAdapter.MyClickListener() {
        override fun myOnClick(position: Int, v: View?) {
            if (Constant.isConnect) {
                if (bleadapter!!.getDevice(position).address == macAddress) {
                    DLog.log("暂时不知道要干嘛")
                    return
                }
            }
            val itemView = bleadapter!!.getView(position)
            isConnect = itemView.findViewById<View>(R.id.connect) as TextView
            runCircle = itemView.findViewById<View>(R.id.run_circle) as ImageView
            val textView = itemView.findViewById<View>(R.id.device_name) as TextView
            blueName = textView.text.toString()
            isConnect!!.visibility = View.GONE
            runCircle!!.visibility = View.VISIBLE
            ble4Util!!.stopScan()
            ble4Util!!.connect(bleadapter!!.getDevice(position).address, object : BleUtil.CallBack {
                // The callback does no UI work itself; everything visible goes through blueHandler
                // messages or runOnUiThread.
                override fun StateChange(state: Int, newState: Int) {
                    var netSateStr: String? = null
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> netSateStr = "连接成功"
                        BluetoothProfile.STATE_DISCONNECTED -> netSateStr = "连接失败"
                        BluetoothProfile.STATE_CONNECTING -> netSateStr = "连接设备中"
                        BluetoothProfile.STATE_DISCONNECTING -> netSateStr = "断开连接中"
                    }
                    // On success the helper is published to BleModel so onDestroy and other
                    // screens can reach it, the address is stored, the device is registered with
                    // the server, isRecording is reset and code 99 is posted; scanning is stopped
                    // a second time.
                    if (netSateStr == "连接成功") {
                        BleModel.bleToothUtil = ble4Util
                        Constant.isConnect = true
                        macAddress = bleadapter!!.getDevice(position).address
                        sendDevice()
                        isRecording = false
                        val message = Message()
                        message.what = 99
                        message.obj = "已连接"
                        blueHandler.sendMessage(message)
                        ble4Util!!.stopScan()
                    } else {
                        if (netSateStr != null) {
                            try {
                                val message = Message()
                                message.what = 88
                                message.obj = netSateStr
                                blueHandler.sendMessage(message)
                            } catch (e: Exception) {
                            }
                        }
                        try {
                            runOnUiThread { showDialog() }
                        } catch (e: Exception) {

                        }
                    }
                }

                override fun ReadValue(s: String?) {
                }
            })
        }
    }
    /**
     * Dispatches on message.what: 100 after the user disconnects, 99 after connecting, 88 for a
     * status label, 10 to delete recordings, 11 to end the delete view without sending. It returns
     * false, so the message is not marked as handled.
     */
    var blueHandler = Handler { message ->
        when (message.what) {
            // Clears the shared connected flag, hides the state view and redraws the list so rows
            // lose the connected look.
            100 -> {
                Constant.isConnect = false
                zebraState!!.setShow(false)
                bleadapter!!.notifyDataSetChanged()
            }
            99 -> {
                // Passes the count of waitSysn keys into the tab layout's alert text along with
                // the other fixed arguments.
                ZebraTabLayoutInstance.get().alertViewSetting(
                    7,
                    "蓝牙已断开",
                    "${waitSysn.keys.size}个文件传输失败",
                    false
                )
                // Runs only after a row was tapped on this screen; the address is saved under
                // "mac" so it survives restarts.
                if (isConnect != null) {
                    SPUtil.put(this@BlueToothConnectActivity, "mac", macAddress)
                    runCircle!!.visibility = View.GONE
                    bleadapter!!.notifyDataSetChanged()
                    // Only when the tab layout is in CONNECT does it move to START; blueName goes
                    // to both the tab layout and this screen's state view with -10 for each
                    // numeric field, and the view is then shared through
                    // Constant.zebraDeviceStateView.
                    if (ZebraTabLayoutInstance.get().state == ZebraTabLayout.CONNECT) {
                        ZebraTabLayoutInstance.get().state = ZebraTabLayout.START
                        ZebraTabLayoutInstance.get()
                            .setStateInfo(
                                blueName,
                                -10,
                                -10.toFloat(), -10
                            )
                        zebraState!!.visibility = View.VISIBLE
                        zebraState!!.setShow(true)
                        zebraState!!.setStateInfo(
                            blueName,
                            -10, -10f, -10
                        )
                        Constant.zebraDeviceStateView = zebraState
                    }
                }
            }
            // Writes the state label, such as "连接失败", into the tapped row's status text and hides
            // its spinner.
            88 -> if (isConnect != null) {
                isConnect!!.text = message.obj.toString()
                bleadapter!!.notifyDataSetChanged()
                runCircle!!.visibility = View.GONE
            }

            // Each name loses ".opus" and is prefixed with "APP+D+", so "r1.opus" becomes
            // "APP+D+r1". The 100 ms pauses run on this handler's thread, so five recordings hold
            // it for about 500 ms. A failed send is skipped and the loop goes on to the next name.
            10 -> {
                try {
                    //逐条发送删除工牌录音指令
                    for (i in 0 until recordList.size) {
                        try {
                            BleModel.bleToothUtil!!.send(
                                "APP+D+${recordList[i].replace(
                                    ".opus",
                                    ""
                                )}"
                            )
                            Thread.sleep(100)
                        } catch (e: Exception) {

                        }
                    }
                    // After the loop the list is emptied, the window alpha set by addSpot is
                    // restored and the progress views are hidden.
                    showToast("录音清理完成")
                    recordList.clear()
                    removeSpot()
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    findViewById<MaterialTextView>(R.id.loading_text).visibility = View.GONE
                } catch (e: Exception) {

                }
            }
            // Same cleanup as the end of branch 10, without sending anything to the device.
            11 -> {
                removeSpot()
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                findViewById<MaterialTextView>(R.id.loading_text).visibility = View.GONE
            }

        }
        false
    }

    /**
     * Unsynced recordings first raise the confirm popup; an empty recordList only shows a toast.
     * Otherwise the runnable is posted after 10 ms, the window is dimmed and the progress bar
     * shown. runnable!! depends on onResume having already called setUpRunnable.
     */
    private val mclearListener: BleAdapter.MyClickListener = object : BleAdapter.MyClickListener() {
        override fun myOnClick(position: Int, v: View?) {
            if (isHaveUpload()) {
                createWindow()
                return
            }
            if (recordList.size <= 0) {
                alertMess("暂未获取到工牌里待删除录音,请您稍后重试")
            } else {
                alertHandler.postDelayed(runnable!!, 10L)
                addSpot()
                findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The runnable is rebuilt on each resume before the history request is sent.
        setUpRunnable()
        val url = baseUrl + "equipment/list"
        val map = HashMap<String, String>()
        requestBackData(url, "post", this, map, {
            // parseObject runs outside the try block; inside it, a bad entry ends the loop, but
            // the adapter is still attached below.
            val jsonObject = JSONObject.parseObject(it)
            try {
                val jsonArray = jsonObject.getJSONArray("data")
                for (i in 0 until jsonArray.size) {
                    val list = JSONObject.parseObject(
                        jsonArray[i].toString()
                    )
                    val name = list.getJSONObject("equipment_info").getString("name")
                    val mac = list.getJSONObject("equipment_info").getString("mac")
                    // Entries are matched by name, so of two entries with the same name and
                    // different macs only the first is added.
                    if (!historyList.contains(name)) {
                        historyList.add(name)
                        val beanDevice = BlueToothBean()
                        beanDevice.setName(name)
                        beanDevice.setAddress(mac)
                        historyBleadapter!!.addDevice(beanDevice, "历史设备")
                    }
                }
            } catch (e: Exception) {

            }
            historyBlueTooth!!.adapter = historyBleadapter
        }, {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onDestroy() {
        // Sends "APP+STE" to the device when the shared helper exists and an address is stored,
        // before the activity is torn down.
        if (BleModel.bleToothUtil != null && macAddress.isNotEmpty()) {
            BleModel.bleToothUtil!!.send("APP+STE")
        }
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Opens the confirm popup. Cancel only dismisses it; confirm dismisses it and then takes the
     * same empty-check and delete path as mclearListener.
     */
    private fun createWindow() {
        val manage =
            PopupWindowManage(
                this,
                R.layout.popwindow_alert,
                R.dimen.dp_560,
                R.dimen.dp_472,
                true,
                isFocus = true,
                isOutside = true
            ) { window ->
                val view = this
                val submit = view.findViewById<AppCompatTextView>(R.id.okView)
                val cannel = view.findViewById<AppCompatTextView>(R.id.cancelView)
                val info = view.findViewById<AppCompatTextView>(R.id.infoView)
                info.text = "系统检测到工牌内存有尚未同步的录音 删除后将无法进行同步 是否继续？"
                cannel.setOnClickListener { window.dismiss() }
                submit.setOnClickListener {
                    window.dismiss()
                    if (recordList.size <= 0) {
                        alertMess("暂未获取到工牌里待删除录音,请您稍后重试")
                    } else {
                        alertHandler.postDelayed(runnable!!, 10L)
                        addSpot()
                        this@BlueToothConnectActivity.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    }
                }
            }
        manage.show(true, findViewById(R.id.top_view), 0, 0, Gravity.CENTER)
    }

    /**
     * Dims the whole window to half opacity while deletion runs; branches 10 and 11 of blueHandler
     * undo it through removeSpot.
     */
    private fun addSpot() {
        val lp = window.attributes
        lp.alpha = 0.5f
        window.attributes = lp
    }

    private fun removeSpot() {
        val lp = window.attributes
        lp.alpha = 1f
        window.attributes = lp
    }

    private fun alertMess(str: String) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds and shows the failure dialog; call it on the main thread (the link's callbacks post
     * it there).
     */
    fun showDialog() {
        // Each call builds and shows a new dialog with a centered custom title and black centered
        // message text.
        val builder = AlertDialog.Builder(this)
        val title = TextView(this)
        title.setPadding(0, 30, 0, 0)
        title.gravity = Gravity.CENTER
        title.textSize = 18f
        title.text = "连接失败"
        val builder2 = TextView(this)
        builder2.text = "请检查蓝牙是否已开启，设备是否已开机"
        builder2.setPadding(10, 10, 10, 10)
        builder2.gravity = Gravity.CENTER
        builder2.textSize = 12f
        builder2.setTextColor(Color.BLACK)
        builder.setView(builder2)
        builder.setCustomTitle(title)
        builder.show()
    }

    private fun setUpRunnable() {
        // The message carries code 10 to blueHandler; the handler does not read its obj.
        runnable = Runnable {
            val msg = Message()
            msg.what = 10
            msg.obj = "删除"
            blueHandler.sendMessage(msg)
        }
    }

    /**
     * First adds the device for the saved address, if it resolves and has a name, and then scans.
     * The scan keeps only names containing "AI", a case-sensitive match, and stores each device's
     * RSSI in BleAdapter.RSISIMAp under its address before the row is added.
     */
    private fun findDevice() {
        //                                    获取曾经连接过的蓝牙
        if (macAddress.isNotEmpty()) {
            val device = ble4Util!!.getBluetoothDevice(macAddress)
            if (device != null && !deviceList.contains(device.name) && device.name != null) {
                deviceList.add(device.name)
                val beanDevice = BlueToothBean()
                beanDevice.setAddress(device.address)
                beanDevice.setName(device.name)
                bleadapter!!.addDevice(beanDevice, "附近设备")
            }
        }
        //开始搜索
        ble4Util!!.startScan { device, rssi, scanRecord ->
            if (device.name != null) {
                val name = device.name
                if (name.contains("AI")) {
                    if (!deviceList.contains(device.name)) {
                        deviceList.add(device.name)
                        val beanDevice = BlueToothBean()
                        beanDevice.setAddress(device.address)
                        beanDevice.setName(device.name)
                        // The RSSI is stored only when a name is first seen; later results for the
                        // same name do not update it.
                        BleAdapter.RSISIMAp[beanDevice.getAddress()] = rssi
                        bleadapter!!.addDevice(beanDevice, "附近设备")
                    }
                }
            }
        }
    }

    /**
     * Maps each recording name from ".opus" to ".wav" and checks unUpload's keys, so "r1.opus"
     * matches the key "r1.wav". It returns true at the first match and false for an empty list.
     */
    private fun isHaveUpload(): Boolean {
        for (i in recordList.indices) {
            val fileName = recordList[i].replace(
                ".opus",
                ".wav"
            )
            if (unUpload.keys.contains(fileName)) {
                return true
            }
        }
        return false
    }

    /**
     * Handles taps on both lists, but only when connected and only for the row whose address
     * equals macAddress; any other tap does nothing. Confirming disconnects the shared helper and
     * posts code 100.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (Constant.isConnect) {
            if ((parent!!.getItemAtPosition(position) as BlueToothBean).address == macAddress) {
                try {
                    showDialog(
                        this,
                        "是否断开蓝牙",
                        object : ResultCallBack {
                            // Only the positive button calls this, always with true, and the flag
                            // is not read.
                            override fun callback(flag: Boolean) {
                                BleModel.bleToothUtil!!.disconnect()
                                val msg = Message()
                                msg.what = 100
                                msg.obj = "断开连接"
                                blueHandler.sendMessage(msg)
                            }

                        })
                } catch (e: Exception) {

                }

            }
        }
    }

    interface ResultCallBack {
        fun callback(flag: Boolean)
    }

    /**
     * Builds a dialog styled with Theme_Dialog that cannot be dismissed by back or outside taps,
     * so only its buttons close it. Cancel closes it without calling the callback.
     */
    fun showDialog(context: Context?, str: String?, mRCallBack: ResultCallBack?) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Dialog))
                .setTitle("提示").setMessage(str)
                .setPositiveButton(
                    "确定"
                ) { dialog, which ->
                    mRCallBack?.callback(true)
                }
                .setNegativeButton(
                    "取消"
                ) { dialogInterface, i -> dialogInterface.cancel() }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Registers the connected device with the server: equipment_info holds mac and name as a JSON
     * string, type is "1", and remark comes from com.milevex.cloudmanager.Constant, not the user
     * Constant. Success is ignored, and a failure shows its message in a toast.
     */
    fun sendDevice() {
        val url = baseUrl + "equipment/add"
        val map = HashMap<String, String>()
        val equipmentInfo = JSONObject()
        equipmentInfo["mac"] = macAddress
        equipmentInfo["name"] = blueName
        map["equipment_info"] = equipmentInfo.toJSONString()
        map["type"] = "1"
        map["remark"] = com.milevex.cloudmanager.Constant.remark
        requestBackData(url, "post", this, map, {
        }, {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })
    }
}
