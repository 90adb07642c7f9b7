package com.milevex.cloudmanager.user.blueconnect

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.milevex.cloudmanager.common.formatSecondsToHMS
import com.milevex.cloudmanager.services.WhiteService
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.ui.manager.ZebraTabLayoutInstance
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.utils.audio.Recorder
import com.milevex.cloudmanager.utils.requestBackData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 工牌蓝牙(BLE)连接：扫描、连接、发送指令、解析工牌回复。
 *
 * The badge offers a UART-like GATT service (Nordic UART UUIDs below): the app writes commands to
 * RX and receives replies as notifications on TX. Commands are the ASCII strings the callers pass
 * (APP+LIST, APP+T+<yyyyMMddHHmmss>, APP+BAT, APP+SIZE, APP+STA, APP+PAU, APP+RES, APP+SAVE,
 * APP+OFF, APP+D+<name>, APP+U+<name>), each ended with "\r\n" and written in 20-byte pieces.
 * Replies are ASCII lines ended with "\r\n"; unknown lines are only handed on to ReadValue:
 *
 *   LIST+<name>.opus:<bytes>,<name>.opus:<bytes>   files on the badge ("LIST+" when none)
 *                                  -> Constant.recordList (".opus" names), Constant.recordMap
 *                                     (".wav" name -> bytes)
 *   T+OK                           clock set
 *   BAT+<percent>                  -> Constant.backValue, shown on the state strips
 *   SIZE+<total GB>+<used GB>      -> Constant.maxSize (Int), Constant.currentSize (Float)
 *   STA+OK+<name>                  recording <name> started -> blueFileName "<name>.wav",
 *                                  isRecording, tab state 400, record/found
 *   PAU+OK / RES+OK                paused (tab state 500) / resumed (400)
 *   SAVE+OK                        recording saved -> isRecording false, tab state 300, record/end
 *   OFF+OK                         the badge stopped what it was sending
 *   D+OK+<name>                    <name>.opus deleted from the badge
 *   U+<name>+<bytes>               followed by exactly <bytes> raw bytes of <name>.opus, written to
 *                                  Recorder.audioPath; then DB status 1 and an encode job
 *   U+ERR                          the badge cannot send the file
 *
 * Callbacks (BleUtil.CallBack) arrive on the Bluetooth binder thread; replies are applied to
 * Constant and the views on the main thread (a file transfer is written on the binder thread).
 */
@SuppressLint("MissingPermission")
class BleToothUtil(context: Context) {
    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private var adapter: BluetoothAdapter? = null
    private var scanCallback: ScanCallback? = null
    private var gatt: BluetoothGatt? = null
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var callBack: BleUtil.CallBack? = null
    @Volatile
    private var ready = false

    private val writeQueue = ConcurrentLinkedQueue<ByteArray>()
    private var writing = false

    private val lineBuffer = ByteArrayOutputStream()
    private var transferName = ""
    private var transferPath = ""
    private var transferLeft = 0L
    private var transferOut: FileOutputStream? = null

    private var recordSeconds = 0
    private val recordTicker = object : Runnable {
        override fun run() {
            recordSeconds++
            onTab { it.setRecordingTime(formatSecondsToHMS(recordSeconds)) }
            mainHandler.postDelayed(this, 1000L)
        }
    }

    fun init() {
        adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    }

    /**
     * Stops a scan and drops the link and everything half received, so this util starts afresh.
     */
    fun close() {
        stopScan()
        disconnect()
        synchronized(this) { lineBuffer.reset() }
    }

    /**
     * The device with this MAC, or null for no adapter or a malformed address.
     */
    fun getBluetoothDevice(mac: String): BluetoothDevice? {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) return null
        return adapter?.getRemoteDevice(mac)
    }

    /**
     * Reports every advertisement seen (on the main thread): the device, its RSSI and the raw
     * scan record. Nothing happens while Bluetooth is off.
     */
    fun startScan(callback: (device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) -> Unit) {
        val scanner = adapter?.bluetoothLeScanner ?: return
        stopScan()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                callback(result.device, result.rssi, result.scanRecord?.bytes)
            }
        }
        scanCallback = cb
        scanner.startScan(cb)
    }

    fun stopScan() {
        val cb = scanCallback ?: return
        scanCallback = null
        adapter?.bluetoothLeScanner?.stopScan(cb)
    }

    /**
     * Connects to the badge. StateChange reports STATE_CONNECTED once the badge's notifications
     * are on; a failed attempt or a lost link reports STATE_DISCONNECTED. A link this util still
     * holds is dropped first, and reported as lost.
     */
    fun connect(mac: String, callBack: BleUtil.CallBack) {
        this.callBack = callBack
        val device = getBluetoothDevice(mac)
        if (device == null) {
            // Off the caller's thread, like every other StateChange.
            Thread { callBack.StateChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED) }.start()
            return
        }
        disconnect()
        gatt = device.connectGatt(appContext, false, gattCallback)
    }

    /**
     * Sends one command. Commands queue up and go out one write at a time; without a link they
     * are dropped.
     */
    fun send(command: String) {
        if (!ready) return
        // The app stops a running file transfer with APP+OFF: what still arrives of it is no
        // longer file data.
        if (command == "APP+OFF") synchronized(this) { abortTransfer() }
        val bytes = (command + "\r\n").toByteArray(Charsets.US_ASCII)
        var i = 0
        while (i < bytes.size) {
            writeQueue.offer(bytes.copyOfRange(i, minOf(i + CHUNK, bytes.size)))
            i += CHUNK
        }
        pump()
    }

    /**
     * Drops the link at once, without a StateChange; a link that was up is reported as lost
     * (linkLost), so the app shows "connect" again.
     */
    fun disconnect() {
        val wasReady = ready
        ready = false
        // The link is forgotten before it is closed, so a late callback of it is ignored.
        val old = gatt
        gatt = null
        rxCharacteristic = null
        old?.let {
            it.disconnect()
            it.close()
        }
        synchronized(this) {
            writeQueue.clear()
            writing = false
            abortTransfer()
        }
        mainHandler.removeCallbacks(recordTicker)
        if (wasReady) linkLost()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g !== gatt) return
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    val wasReady = ready
                    disconnect()
                    if (wasReady) whiteService(3) // 蓝牙意外断开
                    callBack?.StateChange(status, newState)
                }
                else -> callBack?.StateChange(status, newState)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(UART_SERVICE)
            val rx = service?.getCharacteristic(UART_RX)
            val tx = service?.getCharacteristic(UART_TX)
            if (status != BluetoothGatt.GATT_SUCCESS || rx == null || tx == null) {
                // Not the badge: give up, which reports STATE_DISCONNECTED.
                g.disconnect()
                return
            }
            rxCharacteristic = rx
            g.setCharacteristicNotification(tx, true)
            val cccd = tx.getDescriptor(CCCD)
            if (cccd == null) {
                linkReady()
            } else if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD && !ready) linkReady()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            synchronized(this@BleToothUtil) { writing = false }
            pump()
        }

        // Android 13 and later
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == UART_TX) receive(value)
        }

        // Before Android 13
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value
            if (characteristic.uuid == UART_TX && value != null) receive(value)
        }
    }

    private fun linkReady() {
        ready = true
        whiteService(0) // 正在运行
        callBack?.StateChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    @Synchronized
    private fun pump() {
        while (!writing) {
            val next = writeQueue.poll() ?: return
            val g = gatt
            val rx = rxCharacteristic
            if (!ready || g == null || rx == null) {
                writeQueue.clear()
                return
            }
            writing = if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(rx, next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                rx.value = next
                @Suppress("DEPRECATION")
                g.writeCharacteristic(rx)
            }
        }
    }

    /**
     * Splits what the badge sends into reply lines, except the raw bytes of a file transfer,
     * which go to the file.
     */
    @Synchronized
    private fun receive(data: ByteArray) {
        var i = 0
        while (i < data.size) {
            if (transferLeft > 0) {
                val n = minOf(transferLeft, (data.size - i).toLong()).toInt()
                try {
                    transferOut?.write(data, i, n)
                } catch (e: IOException) {
                    // The rest of the file is still counted off, and then reported as failed.
                    transferOut?.close()
                    transferOut = null
                }
                transferLeft -= n
                i += n
                if (transferLeft == 0L) {
                    if (transferOut != null) finishTransfer() else transferFailed()
                }
                continue
            }
            val b = data[i++]
            if (b == '\n'.code.toByte()) {
                val line = lineBuffer.toString("US-ASCII").trimEnd('\r')
                lineBuffer.reset()
                if (line.isNotEmpty()) {
                    // A file's bytes follow its U+ line in this same stream, so the transfer starts
                    // here. Every other reply is applied on the main thread, where the screens read
                    // Constant: a screen that walks recordList in one step (clearing the badge)
                    // never sees it replaced halfway.
                    if (line.startsWith("U+")) handleLine(line) else mainHandler.post { handleLine(line) }
                    callBack?.ReadValue(line)
                }
            } else {
                lineBuffer.write(b.toInt())
            }
        }
    }

    private fun handleLine(line: String) {
        val parts = line.split("+")
        when (parts[0]) {
            "LIST" -> readList(line.substringAfter("+"))
            "BAT" -> parts.getOrNull(1)?.toIntOrNull()?.let {
                Constant.backValue = it
                showStateInfo()
            }
            "SIZE" -> {
                val total = parts.getOrNull(1)?.toIntOrNull()
                val used = parts.getOrNull(2)?.toFloatOrNull()
                if (total != null && used != null) {
                    Constant.maxSize = total
                    Constant.currentSize = used
                    showStateInfo()
                }
            }
            "STA" -> if (parts.getOrNull(1) == "OK" && parts.size > 2) recordStarted(parts[2])
            "PAU" -> if (parts.getOrNull(1) == "OK") onTab {
                mainHandler.removeCallbacks(recordTicker)
                it.state = ZebraTabLayout.CONTINUE // paused: the centre shows "continue"
            }
            "RES" -> if (parts.getOrNull(1) == "OK") onTab {
                mainHandler.removeCallbacks(recordTicker)
                mainHandler.postDelayed(recordTicker, 1000L)
                it.state = ZebraTabLayout.PAUSE // recording: the centre shows "pause"
            }
            "SAVE" -> if (parts.getOrNull(1) == "OK") recordSaved()
            "D" -> if (parts.getOrNull(1) == "OK" && parts.size > 2) {
                Constant.recordList = ArrayList(Constant.recordList.filter { it != parts[2] + ".opus" })
                Constant.recordMap = HashMap(Constant.recordMap.filterKeys { it != parts[2] + ".wav" })
            }
            "U" -> if (parts.getOrNull(1) == "ERR" || parts.size < 3) {
                transferFailed()
            } else {
                startTransfer(parts[1], parts[2].toLongOrNull() ?: 0L)
            }
        }
    }

    /**
     * "a.opus:1200,b.opus:800" -> recordList [a.opus, b.opus], recordMap {a.wav=1200, b.wav=800}.
     * Both are replaced whole, so readers on other threads never see half a list.
     */
    private fun readList(body: String) {
        val list = ArrayList<String>()
        val map = HashMap<String, Int>()
        for (entry in body.split(",")) {
            if (entry.isBlank()) continue
            val name = entry.substringBefore(":").trim()
            list.add(name)
            map[name.replace(".opus", ".wav")] = entry.substringAfter(":", "0").trim().toIntOrNull() ?: 0
        }
        Constant.recordList = list
        Constant.recordMap = map
    }

    private fun showStateInfo() = mainHandler.post {
        Constant.zebraDeviceStateView?.setStateInfo(Constant.blueName, Constant.maxSize, Constant.currentSize, Constant.backValue)
        onTabNow { it.setStateInfo(Constant.blueName, Constant.maxSize, Constant.currentSize, Constant.backValue) }
    }

    /**
     * The badge started recording <name>: the list hides it and the bottom bar counts its time
     * while the server gets its start (record/found). The local row keeps the path that
     * MainActivity set up for it; with style 0 MainActivity sends record/found again at the next
     * start if this one fails.
     */
    private fun recordStarted(name: String) {
        Constant.blueFileName = "$name.wav"
        Constant.isRecording = true
        whiteService(1) // 正在录音
        val path = try {
            Recorder.audioPath
        } catch (e: UninitializedPropertyAccessException) {
            ""
        }
        val record = Records(UUID.randomUUID().toString(), Constant.blueFileName, System.currentTimeMillis().toString(),
            Constant.projectId, 0, 0, path)
        mainHandler.post {
            val db = MyFileDB(appContext, Constant.userId)
            db.insert(record)
            postRecord(Constant.startRecord, "start_time", record, { db.deleteVoice(record.id) }, {})
            recordSeconds = 0
            mainHandler.removeCallbacks(recordTicker)
            mainHandler.postDelayed(recordTicker, 1000L)
            onTabNow { it.state = ZebraTabLayout.PAUSE }
        }
    }

    /**
     * The badge saved the recording: the server gets its end (record/end). A failed request is
     * kept as a style 1 row, which MainActivity sends again at the next start.
     */
    private fun recordSaved() {
        Constant.isRecording = false
        whiteService(2) // 结束录音
        val record = Records(UUID.randomUUID().toString(), Constant.blueFileName, System.currentTimeMillis().toString(),
            Constant.projectId, 1, 0, "")
        mainHandler.post {
            mainHandler.removeCallbacks(recordTicker)
            onTabNow { it.state = ZebraTabLayout.START } // connected, ready to record
            // The list hid this recording while it ran and shows its length once the end is in.
            postRecord(Constant.endRecord, "end_time", record, { onTabNow { it.notifyFileList() } }, {
                MyFileDB(appContext, Constant.userId).insert(record)
            })
        }
    }

    private fun postRecord(url: String, timeKey: String, record: Records, success: () -> Unit, error: () -> Unit) {
        val fileInfo = "[{\"file_name\":\"${record.name}\",\"$timeKey\":\"${record.createDate}\",\"project_id\":\"${record.projectId}\"}]"
        val params = hashMapOf(
            "remark" to com.milevex.cloudmanager.Constant.remark,
            "file_type" to "3",
            "file_info" to fileInfo
        )
        requestBackData(url, "post", appContext, params, { success() }, { error() })
    }

    /**
     * The badge sends <name>.opus. It goes to Recorder.audioPath, which the sync loop (or the
     * list's sync button) set up just before sending APP+U.
     */
    private fun startTransfer(name: String, length: Long) {
        val path = try {
            Recorder.audioPath
        } catch (e: UninitializedPropertyAccessException) {
            transferFailed()
            return
        }
        transferName = "$name.wav"
        transferPath = path
        File(path).parentFile?.mkdirs()
        transferOut = try {
            FileOutputStream(path)
        } catch (e: IOException) {
            null
        }
        transferLeft = length
        if (length == 0L) {
            if (transferOut != null) finishTransfer() else transferFailed()
        }
    }

    /**
     * The whole file is in: the local row gets status 1 and the path, the sync slot is free
     * again, and the encode loop gets {flag 0, name, path}.
     */
    private fun finishTransfer() {
        transferOut?.close()
        transferOut = null
        transferLeft = 0
        MyFileDB(appContext, Constant.userId).apply {
            updateRecordPathStatus(transferName, 1, transferPath)
            close()
        }
        Constant.executorRecord = null
        Constant.isRecording = false
        Constant.encodeLoopDatas.offer(hashMapOf("flag" to "0", "name" to transferName, "path" to transferPath))
    }

    private fun transferFailed() {
        abortTransfer()
        Constant.executorRecord = null
        Constant.isRecording = false
    }

    /**
     * Drops a half-received file.
     */
    private fun abortTransfer() {
        transferOut?.let {
            it.close()
            File(transferPath).delete()
        }
        transferOut = null
        transferLeft = 0
    }

    /**
     * The link is gone (broken, or dropped by the app): the app is no longer connected, the bottom
     * bar goes back to "connect" and a transfer that was waiting is reported as failed.
     */
    private fun linkLost() {
        Constant.isConnect = false
        Constant.isRecording = false
        mainHandler.post {
            Constant.zebraDeviceStateView?.setShow(false)
            onTabNow { it.setZebraStateShow(false) }
            onTabNow { it.state = ZebraTabLayout.CONNECT } // "connect"
            if (Constant.waitSysn.isNotEmpty()) {
                onTabNow { it.alertViewSetting(7, "蓝牙已断开", "${Constant.waitSysn.keys.size}个文件传输失败", true) }
            }
        }
    }

    /**
     * WhiteService's notification tells the badge's state (STATE: 0 connected, 1 recording, 2
     * saved, 3 link lost). The system refuses a start while the app is in the background; the
     * notification then keeps its last state.
     */
    private fun whiteService(state: Int) {
        try {
            ContextCompat.startForegroundService(appContext, Intent(appContext, WhiteService::class.java).putExtra("STATE", state))
        } catch (e: IllegalStateException) {
        }
    }

    private fun onTab(action: (ZebraTabLayout) -> Unit) {
        mainHandler.post { onTabNow(action) }
    }

    /**
     * The bottom bar exists only once MainActivity has set it up, and refuses some calls in some
     * states (setStateInfo while in "connect"); then there is nothing to show.
     */
    private fun onTabNow(action: (ZebraTabLayout) -> Unit) {
        try {
            action(ZebraTabLayoutInstance.get())
        } catch (e: RuntimeException) {
        }
    }

    companion object {
        // 20 bytes: what one write carries before a larger MTU is agreed.
        private const val CHUNK = 20
        val UART_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val UART_RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val UART_TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
