/*
 * Records one voice sample and uploads it. On create it fetches a list of texts from the vocalText
 * endpoint and shows the entry chosen by the code extra. Holding the record button starts the
 * VoiceHelper recorder into a per-code .aac file under the app's external voices directory, and
 * releasing it stops the recorder and shows the complete button. Complete posts that file, with a
 * timestamp and the voiceId extra, to vocalsave; an expired session sends the user to login, and
 * other responses show the result and close the screen. The file path passes from recording to
 * upload through Constant.audioPath.
 */
package com.milevex.cloudmanager.user.voice.voicerecord

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.common.isNetworkAvailable
import com.milevex.cloudmanager.common.joinPath
import com.milevex.cloudmanager.common.showToast
import com.milevex.cloudmanager.http.data.getBaseUrl
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.voice.ui.VoiceOprCallback
import com.milevex.cloudmanager.user.voice.voiceprint.VoiceHelper
import com.milevex.cloudmanager.utils.SPUtil
import com.milevex.cloudmanager.utils.requestBackData
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import java.io.File
import okhttp3.Call

class VoiceRecordThreeActivity : AppCompatActivity(), VoiceOprCallback {
    var isPress = false
    lateinit var completeButton: Button
    lateinit var nocompleteButton: Button
    private lateinit var loadingScene: View
    private lateinit var loadingText: TextView
    /**
     * Guards against opening the recorder twice: it is cleared when recording starts on press and
     * set again only after stopRecording returns on release.
     */
    var isStop = true
    private val helper by lazy { VoiceHelper() }
    private var handler = Handler()
    /**
     * Text fetched for this sample; it is also copied into Constant.currentTxt.
     */
    private var voiceText = ""
    /**
     * 1-based sample number from the code extra, default 1; it picks the entry of the fetched data
     * array and names the recording file.
     */
    private var code = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a warning; the layout still loads and the text request below is still sent.
        if (!isNetworkAvailable(this)) {
            showToast("请检查网络连接")
        }
        setContentView(R.layout.voice_record_three)
        val voiceId = intent.getStringExtra("voiceId")
        val flag = intent.getIntExtra("flag", 0)
        code = intent.getIntExtra("code", 1)
        val myVoice = findViewById<TextView>(R.id.my_voice)
        //对讲内容
        val voiceUrl = getBaseUrl() + "vocalText"
        val paramVoice = HashMap<String, String>()
        loadingScene = findViewById(R.id.loading_scene)
        loadingText = findViewById(R.id.loading_text)
        requestBackData(voiceUrl, "get", this, paramVoice, {
            val jsonText = JSON.parseObject(it)
            val voiceData = jsonText.getJSONArray("data")
            // code is 1-based, so code 3 reads element 2 of the data array.
            val dataJson = JSONObject.parseObject(voiceData.get(code - 1).toString())
            voiceText = dataJson.getString("voice_text")
            Constant.currentTxt = voiceText
            myVoice.text = voiceText
        }, {
            Toast.makeText(this@VoiceRecordThreeActivity, it, Toast.LENGTH_SHORT).show()
        })
        //文本说明
        val textType = if (flag == 1) "重新录制" else "长按录制"
        findViewById<TextView>(R.id.pressText).text = textType
        findViewById<TextView>(R.id.title_textView).text = "声纹设置"
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            //关闭界面
            this.finish()
        }
        findViewById<TextView>(R.id.back_text).setOnClickListener {
            finishAfterTransition()
        }
        // The timestamp in milliseconds becomes generate_time; voiceId must have been passed in
        // the intent for this click to work.
        findViewById<Button>(R.id.complete).setOnClickListener {
            //上传声纹
            val uploadTime = System.currentTimeMillis().toString()
            uploadVoices(uploadTime, voiceId!!)
        }
        completeButton = findViewById(R.id.complete)
        nocompleteButton = findViewById(R.id.nocomplete)
        // Returning true consumes every event so the gesture's later up event still arrives here;
        // without permission a press only triggers the request, and recording waits for the next
        // press.
        findViewById<ImageButton>(R.id.pressRecord).setOnTouchListener { v, event ->
            //录音
            if (!voicePermission()) {
                requestRecordPermission()
            } else {
                buttonOprator(event)
            }
            true
        }
    }

    /**
     * 录音按钮动作
     * @param event
     */
    private fun buttonOprator(event: MotionEvent) {
        val pressRecord = findViewById<LinearLayout>(R.id.press_record)
        val pressText = findViewById<TextView>(R.id.pressText)
        // Down starts recording and up or cancel stops it; other actions such as move change
        // nothing.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressText.text = "录制中"
                pressRecord.setBackgroundResource(R.drawable.button_recording_shape)
                pressText.setTextColor(Color.WHITE)
                //开始录音
                if (isStop) {
                    isStop = false
                    //录音名称
                    val fileName = getVoiceName("声纹录制$code")
                    Constant.audioPath = fileName
                    // getVoiceName returns null when no external files directory is available;
                    // setup is tried a second time if the first attempt reports failure.
                    var recording = helper.setUpRecorder(fileName!!)
                    if (!recording) {
                        recording = helper.setUpRecorder(fileName)
                    }
                    if (recording) {
                        helper.startRecording()
                    } else {
                        this.runOnUiThread {
                            showToast("设置录音机失败")
                        }
                    }
                }
            }
            // Release shows the complete button and restores the idle look whether or not a
            // recording actually started.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                completeButton.visibility = View.VISIBLE
                nocompleteButton.visibility = View.GONE
                isPress = false
                pressRecord.setBackgroundResource(R.drawable.button_shape)
                pressText.setTextColor(Color.parseColor("#333333"))
                pressText.text = "重新录制"
                try {
                    //停止录音
                    Thread.sleep(500L)
                    helper.stopRecording()
                    isStop = true
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * 请求录音权限
     */
    private fun requestRecordPermission() {
        // Request code 1; this class overrides no permission result callback, so the user presses
        // again after granting.
        requestPermissions(
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), 1
        )
    }

    /**
     * 检查录音权限
     * @return 检查结果
     */
    private fun voicePermission(): Boolean {
        //检查录音权限
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 录音名称
     * @param name 名称
     * @return 路径
     */
    private fun getVoiceName(name: String): String? {
        // /storage/emulated/0/Android/data/com.milevex.cloudmanager/files/voices/
        var path = ""
        // getExternalFilesDir gives null when shared storage is not available, and then no path is
        // returned.
        val saveDir = getExternalFilesDir("voices") //判断是否有sd卡（手机存储）
            ?: return null
        try {
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            // For name 声纹录制1 the result is the voices directory joined with 声纹录制1, plus .aac.
            path = saveDir.joinPath(name)
            path += ".aac"
            val record = File(path)
            if (record.exists()) {
                record.delete()
            }
        } catch (e: SecurityException) {
            // After a SecurityException the path built so far is returned, which is still empty if
            // the failure came before joinPath.
            DLog.log(e.printStackTrace())
        }
        return path
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the recorder on every destroy, even when an upload callback has already
        // released it.
        helper.releaseRecorder()
        DLog.log("Destroyed LoginActivity")

    }

    /**
     * These VoiceOprCallback methods only log; recording on this screen is driven by the touch
     * listener instead.
     */
    override fun startRecord() {
        DLog.log("startRecord")
    }

    /**
     * 结束录音
     *
     */
    override fun stopRecord() {
        DLog.log("stopRecord")
    }

    /**
     * 取消录音
     *
     */
    override fun cancelRecord() {
        DLog.log("cancelRecord")
    }


    /*******************************************************************************************************
     * 上传录音
     *******************************************************************************************************/
    //上传录音
    private fun uploadVoices(uploadTime: String, vid: String) {
        // Shows the loading overlay, then posts a multipart request with generate_time, id and the
        // file; connect and read timeouts are each 10 * 60000 ms, ten minutes.
        val url = getBaseUrl() + "vocalsave"
        presentLoadingScene()
        // Constant.audioPath is set on each press, so this uploads the most recent recording.
        val fileUpload: File = File(Constant.audioPath)
        //验证header
        OkHttpUtils.post()
            .params(hashMapOf("generate_time" to uploadTime, "id" to vid))
            .addHeader("Content-Type", " multipart/form-data")
            .addHeader("token", Constant.requestSession)
            .addHeader("Cookie", Constant.requestSession)
            .addFile("file", fileUpload.name, fileUpload)
            .url(url)
            .build()
            .connTimeOut(10 * 60000L)
            .readTimeOut(10 * 60000L)
            .execute(object : StringCallback() {
                override fun onError(call: Call, e: Exception, id: Int) {
                    helper.releaseRecorder()
                    // An error whose text contains 419 counts as an expired session: the saved
                    // token is cleared and login opens; any other error hides the overlay and
                    // leaves the screen open to retry.
                    if (e.toString().contains("419")) {
                        Constant.requestSession = ""
                        SPUtil.put(this@VoiceRecordThreeActivity, "token", Constant.requestSession)
                        showToast("登录已过期,请重新登录")
                        val intent = Intent(this@VoiceRecordThreeActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        showToast("上传声纹失败,请稍后重新上传")
                        showErrorDialog()
                    }
                }

                override fun onResponse(response: String, id: Int) {
                    helper.releaseRecorder()
                    val dataJson = JSONObject.parseObject(response)
                    val errcode = dataJson.getInteger("errcode")
                    // errcode 3022 or 419 means an expired session and 0 means success; any other
                    // value, or a missing errcode, shows the server's message field.
                    if (errcode != null && errcode == 3022 || errcode != null && errcode == 419) {
                        Constant.requestSession = ""
                        SPUtil.put(this@VoiceRecordThreeActivity, "token", Constant.requestSession)
                        val intent = Intent(this@VoiceRecordThreeActivity, LoginActivity::class.java)
                        startActivity(intent)
                        showToast("登录过期,请重新登录")
                    } else {
                        if (errcode != null && errcode == 0) {
                            showToast("声纹上传成功")
                        } else {
                            showToast(dataJson.getString("message"))
                        }
                    }
                    // Every parsed response closes this screen, whichever of the three outcomes
                    // occurred.
                    finish()
                }
            })
    }

    private fun presentLoadingScene() {
        // Text and visibility change only when the overlay is hidden, so a second call while it
        // shows has no effect.
        if (loadingScene.visibility == View.GONE) {
            loadingText.text = "设置声纹中，请稍后.."
            loadingScene.visibility = View.VISIBLE
        }
    }

    private fun showErrorDialog() {
        // Hides the loading overlay so the user can record or upload again.
        loadingScene.visibility = View.GONE
    }
}
