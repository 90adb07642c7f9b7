/*
 * Shows one recording: it plays the audio at the intent's oss_path through a MediaPlayer and fills
 * in the name, start time and transcript parts from a POST to record/detail. Playback position
 * ties the pieces together. A one-second timer posts to the main-thread handler, which copies the
 * player position into the seek bar, and while audio plays each progress change moves an index
 * through the sorted part start times to scroll the list. The seek bar stays disabled until
 * onPrepared sets its max to the duration in milliseconds, and onCompletion prepares the same file
 * again. The status extra decides whether sharing shows and what the result button does.
 */
package com.milevex.cloudmanager.ui.files

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnPreparedListener
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.ui.files.data.Chat
import com.milevex.cloudmanager.ui.files.ui.ChaAdapter
import com.milevex.cloudmanager.utils.getCurrentPlayPosition
import com.milevex.cloudmanager.utils.getDateTime
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.timeToSec
import com.milevex.cloudmanager.utils.toast

import java.util.Collections
import java.util.Timer
import java.util.TimerTask

/**
 * Serves as its own click listener for the play, share and result buttons, and as the
 * MediaPlayer's buffering, completion and prepared listener; onCreate registers all of these.
 */
class RecordShowActivity : AppCompatActivity(), View.OnClickListener,
    OnBufferingUpdateListener,
    OnCompletionListener,
    OnPreparedListener {
    private var personalFileTime: TextView? = null
    private var personalFileScore: TextView? = null
    private var personalFileName: TextView? = null
    private var personalFileNameEdit: ImageButton? = null
    private var personalDetailFileShare: ImageButton? = null
    private lateinit var devicePopWindow: DevicePopWindow
    private var personalDetailFileOperate: ImageView? = null
    private var personalDetailFileLvchatTitle: TextView? = null
    private var personalDetailFileLvchat: RecyclerView? = null
    private var personalDetailFileNoLvchat: TextView? = null
    /**
     * Given to setDataSource on every prepare, both the first one and the one after each
     * completion.
     */
    private var personalFilePath: String? = null
    private var personalFileResult: Button? = null
    private var resultDialog : ResultDialogFragment? = null
    private var personalSeekBar: SeekBar? = null
    private var music_now_time: TextView? = null
    private var music_total_time: TextView? = null
    /**
     * The "data" object of the detail response, null until that request parses; showResultDialog
     * passes it unchanged.
     */
    private var personalFileAnalysisResult : JSONObject? = null
    private var mediaPlayer : MediaPlayer? = null
    /**
     * True only between onPrepared and onCompletion; play and drag-to-seek do nothing while it is
     * false.
     */
    private var isPrepare: Boolean = false
    private var fileDuration: Int = 0
    /**
     * Index into timeList of the part the list is scrolled to; the seek bar listener moves it
     * forward or resets it.
     */
    private var currentPosition : Int = 0
    /**
     * Status code from the intent: "0" to "3" each pick a result-button action and "0" also hides
     * sharing.
     */
    private var personalFileStatus = ""
    private val resultLevel1 = ArrayList<String>()
    private val resultLevel2 = ArrayList<ArrayList<String>>()

    private val timer = Timer()
    /**
     * Start times of the transcript parts in milliseconds, sorted ascending once the detail
     * request has filled it.
     */
    private var timeList = ArrayList<Int>()
    /**
     * Runs on the Timer's own thread, so it touches no views and only posts message 0 for the
     * handler to apply.
     */
    var timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            if (mediaPlayer == null) return
            // Skipping ticks while the bar is pressed keeps the timer from pulling the thumb away
            // from a user's drag.
            if (mediaPlayer!!.isPlaying && personalSeekBar!!.isPressed == false) {
                handler.sendEmptyMessage(0);
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_file_analyse_detail)

        personalFilePath = intent.getStringExtra("oss_path")
        // The !! makes the status extra a precondition: opening this screen without it throws
        // here.
        personalFileStatus = intent.getStringExtra("status")!!

        // On API 23 and up the storage permission is requested at runtime if missing; onCreate
        // carries on without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }

        personalFileTime = findViewById(R.id.fileTime)
        personalFileScore = findViewById(R.id.fileScore)
        personalDetailFileShare = findViewById(R.id.share_button)
        personalDetailFileOperate = findViewById(R.id.detailOperate)
        personalDetailFileLvchat = findViewById(R.id.detailFileLVChat)
        personalDetailFileLvchatTitle = findViewById(R.id.detailFileChatTitle)
        personalDetailFileNoLvchat = findViewById(R.id.detailFileNoLvchat)

        music_now_time = findViewById(R.id.detailFileStart)
        music_total_time = findViewById(R.id.detailFileEnd)
        personalSeekBar = findViewById(R.id.detailFileProgressBar)
        personalFileResult = findViewById(R.id.showFileResult)
        personalFileResult!!.setOnClickListener(this)
        // Status "0" means not uploaded, so nothing can be shared yet.
        if (personalFileStatus.equals("0")) {
            personalDetailFileShare!!.visibility = View.GONE
        }

        personalDetailFileShare!!.setOnClickListener(this)
        personalDetailFileOperate!!.setOnClickListener(this)
        personalFileName = findViewById(R.id.title_textView)
        personalFileNameEdit = findViewById(R.id.edit_button)
        personalFileNameEdit!!.setOnClickListener {
            Toast.makeText(this, "修改录音名称", Toast.LENGTH_LONG).show()
        }
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            finish()
        }
        // Sets the play icon through the handler; the chat request below answers later, on its own
        // callbacks.
        initOperateView()

        initChatView()


        personalSeekBar!!.progress = 0
        personalSeekBar!!.secondaryProgress = 0 // 设置不能拖动
        personalSeekBar!!.isEnabled = false
        personalSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(mSeekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Fires for timer-driven and user-driven changes alike, so the time label follows
                // both.
                updateTime(music_now_time!!, mSeekBar.progress)

                try {
                    // Paused or stopped, including the progress reset to 0 in onCompletion: the
                    // index and the list go back to the first part.
                    if (!mediaPlayer!!.isPlaying) {
                        currentPosition = 0
                        personalDetailFileLvchat!!.layoutManager = LinearLayoutManager(this@RecordShowActivity)
                        personalDetailFileLvchat!!.scrollToPosition(0)
                    }
                    else if (currentPosition < timeList.size - 1) {
                        // Both bounds are strict, so a progress exactly on a start time counts as
                        // outside the current part. With timeList [0, 5000, 12000] and
                        // currentPosition 0, progress 3000 leaves everything as is.
                        if (mSeekBar.progress > timeList.get(currentPosition) && mSeekBar.progress < timeList.get(currentPosition + 1)) {
                            DLog.log("变色太难弄 暂且不弄")
                        }
                        else {
                            // Moves on by one part per change, so a tick that skips several parts
                            // catches up one step per following tick. Example: progress 6000 from
                            // index 0 scrolls to -3 and sets index 1.
                            if (mSeekBar.progress != 0) {
                                personalDetailFileLvchat!!.layoutManager = LinearLayoutManager(this@RecordShowActivity)
                                personalDetailFileLvchat!!.scrollToPosition(currentPosition-3)
                                currentPosition++
                            }
                            else {
                                DLog.log("变色太难弄 暂且不弄")
                            }
                        }
                    }
                    // The last entry plays on to the end, so the index and the list stay where
                    // they are.
                    else if (currentPosition != timeList.size - 1) {
                        // Reached when the index is past the last entry, as with an empty timeList
                        // where size - 1 is -1.
                        currentPosition = 0
                        personalDetailFileLvchat!!.layoutManager = LinearLayoutManager(this@RecordShowActivity)
                        personalDetailFileLvchat!!.scrollToPosition(currentPosition)
                    }
                }
                catch (e : Exception) {

                }

            }

            override fun onStartTrackingTouch(mSeekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(mSeekBar: SeekBar) {
                try {
                    // A finished drag recomputes the index from the new position and scrolls
                    // straight to it rather than stepping.
                    currentPosition = getCurrentPlayPosition(mSeekBar.progress,timeList)
                    personalDetailFileLvchat!!.layoutManager = LinearLayoutManager(this@RecordShowActivity)
                    personalDetailFileLvchat!!.scrollToPosition(currentPosition)

                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.seekTo(mSeekBar.progress)
                        updateTime(music_now_time!!, mSeekBar.progress)
                    }
                    //未播放语音时响应拖动播放进度条
                    else if (isPrepare) {
                        // With the player prepared but paused, it seeks, starts and pauses at
                        // once, so it stays paused at the new point and the button shows play.
                        mediaPlayer!!.seekTo(mSeekBar.progress)
                        updateTime(music_now_time!!, mSeekBar.progress)
                        mediaPlayer!!.start()
                        pauseRecord()
                    }
                }
                catch (e : Exception) {

                }
            }

        })


        try {
            // Listeners are registered before prepareAsync in initMediaPlayer, so onPrepared
            // cannot fire before it is set.
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.setOnBufferingUpdateListener(this)
            mediaPlayer!!.setOnPreparedListener(this)
            mediaPlayer!!.setOnCompletionListener(this)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // First tick at once, then every 1000 ms; it only posts while the player is playing.
        timer.schedule(timerTask, 0, 1000)

        initMediaPlayer()
    }

    fun initChatView() {
        val map = HashMap<String,String>()
        // Both user_id and record_id extras are required by the !!; the request body carries them.
        val user_id = intent.getStringExtra("user_id")!!
        map["user_id"] = user_id
        val record_id = intent.getStringExtra("record_id")!!
        map["record_id"] = record_id

        // The first lambda handles the response text and the second the failure message; both
        // assign devicePopWindow.
        requestBackData(baseUrl + "record/detail",
            requestMethod = "post",
            context = this,
            paramsMap = map,
            {
            var jsonObj = JSONObject.parseObject(it)
                try {
                    var personalFileNameString = jsonObj.getJSONObject("data").getJSONObject("record_base").getString("file_name")
                    var startTime = jsonObj.getJSONObject("data").getJSONObject("record_base").getString("start_time")
                    personalFileName!!.text = personalFileNameString
                    val shareTitle = try {
                        // The share title is the file name up to its first dot, e.g. "meeting.mp3"
                        // gives "meeting".
                        personalFileName!!.text.toString().split(".")[0]
                    } catch (e: Exception) {
                        personalFileName!!.text.toString()
                    }
                    // devicePopWindow is lateinit and only set in these request callbacks; until
                    // then the share button does nothing.
                    devicePopWindow = DevicePopWindow(this,this, shareTitle, intent.getStringExtra("record_id")!!)

                    personalFileTime!!.text = getDateTime(startTime, "yyyy年M月d日 HH:mm:ss")

                    personalFileAnalysisResult = jsonObj.getJSONObject("data")

                    val  allPartsArray = jsonObj.getJSONObject("data").getJSONArray("record_part")

                    val chatList = ArrayList<ChaAdapter.DataItem>()
                    for (i in 0 .. allPartsArray.size-1) {

                        val kpiList = ArrayList<String>()
                        // Each element is serialised and parsed again to get a JSONObject view of
                        // it.
                        val detailObject = JSONObject.parseObject(allPartsArray.get(i).toString())
                        try {
                            // A part with no kpi array throws here; the empty catch keeps the part
                            // with the KPIs gathered so far.
                            for (n in 0 .. detailObject.getJSONArray("kpi").size-1) {
                                kpiList.add(detailObject.getJSONArray("kpi").get(n).toString())
                            }
                        }
                        catch (e: Exception) {

                        }

                        // bg_time is cut at its first dot, converted by timeToSec and multiplied
                        // by 1000 to match the seek bar, whose max is the duration in ms.
                        timeList.add(timeToSec(detailObject.getString("bg_time").split(".")[0])*1000)

                        val currentChat = Chat(
                            detailObject.getString("staff"),
                            detailObject.getString("content"),
                            detailObject.getString("real_bg_time"),
                            detailObject.getString("bg_time"),
                            detailObject.getString("ed_time"),
                            kpiList
                        )
                        chatList.add(ChaAdapter.DataItem.Item(currentChat))
                    }


                    //sort
                    Collections.sort(
                        timeList
                    )

                    // These three extra entries are always added, so chatList.size > 3 means at
                    // least one transcript part arrived.
                    chatList.add(ChaAdapter.DataItem.Footer)
                    chatList.add(ChaAdapter.DataItem.Header)
                    chatList.add(ChaAdapter.DataItem.Bottom)

                    if (chatList.size > 3) {
                        personalDetailFileLvchatTitle!!.visibility = View.VISIBLE
                        personalDetailFileNoLvchat!!.visibility = View.GONE
                    }
                    else {
                        personalDetailFileLvchatTitle!!.visibility = View.GONE
                        personalDetailFileNoLvchat!!.visibility = View.VISIBLE
                    }

                    val adapter = ChaAdapter(
                        this@RecordShowActivity,
                        chatList
                    )
                    personalDetailFileLvchat!!.adapter = adapter
                    personalDetailFileLvchat!!.setHasFixedSize(true)
                    personalDetailFileLvchat!!.layoutManager = LinearLayoutManager(
                        this@RecordShowActivity
                    )


                }
                catch (e: Exception) {
                    // Any parse error, even one after the titled popup was built, replaces the
                    // popup with one titled "录音文件".
                    devicePopWindow = DevicePopWindow(this,this, "录音文件", intent.getStringExtra("record_id")!!)
                }
            },
            {
                devicePopWindow = DevicePopWindow(this,this, "录音文件", intent.getStringExtra("record_id")!!)
                toast(this, it)
            })
    }

    private fun initMediaPlayer() {
        try {
            // reset returns the player to its idle state so a new data source can be set,
            // including after playback has completed.
            mediaPlayer!!.reset()
            mediaPlayer!!.setDataSource(personalFilePath)
            mediaPlayer!!.prepareAsync()
        } catch (e: Exception) {
            DLog.log("Exception on initMedia: $e")
            e.printStackTrace()
        }
    }

    /**
     * Callers check isPlaying or isPrepare first; these two only drive the player and swap the
     * button icon.
     */
    private fun playRecord() {
        mediaPlayer!!.start()
        personalDetailFileOperate!!.setImageResource(R.drawable.record_pause)
    }

    private fun pauseRecord() {
        mediaPlayer!!.pause()
        personalDetailFileOperate!!.setImageResource(R.drawable.record_play)
    }

    private fun initOperateView() {
        // The background thread only posts message 1; the handler applies it on the main thread.
        Thread(Runnable {
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }).start()
    }

    /**
     * Created with the activity on the main thread, so both message kinds update views there. 0
     * comes from the timer, 1 from initOperateView.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                // Setting progress fires onProgressChanged, which is what scrolls the transcript
                // during playback.
                personalSeekBar!!.progress = mediaPlayer!!.currentPosition
                updateTime(music_now_time!!, personalSeekBar!!.progress)
            } else if (msg.what == 1) {
                personalDetailFileOperate!!.setImageResource(R.drawable.record_play)
            }
        }
    }

    // 将毫秒格式化为 mm:ss 或 hh:mm:ss
    private fun updateTime(tv_time: TextView, time: Int) {
        // Example: 3725000 ms is 3725 s, so hh 1, mm 2, ss 5 and "01:02:05"; 65000 ms gives
        // "01:05".
        val second = time / 1000
        val hh = second / 3600
        val mm = second % 3600 / 60
        val ss = second % 60
        val str: String = if (hh != 0) {
            String.format("%02d:%02d:%02d", hh, mm, ss)
        } else {
            String.format("%02d:%02d", mm, ss)
        }
        tv_time.text = str
    }


    /**
     * Shared by onDestroy and the back key: it stops the player, then finishes the activity.
     */
    fun destroy_init() {
        mediaPlayer!!.stop()
        finish()
    }

    fun showResultDialog() {
        // A dialog already on screen is kept; in any other case a new fragment is built from the
        // current analysis result.
        if (resultDialog != null && resultDialog!!.isVisible) {
            return
        }
        resultDialog = ResultDialogFragment(personalFileAnalysisResult)
        resultDialog!!.show(supportFragmentManager, "dialog")
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // destroy_init stops the player when the activity is destroyed; then the ticks end, their
        // pending messages go, and the player's resources are released.
        destroy_init()
        timer.cancel()
        handler.removeCallbacksAndMessages(null)
        mediaPlayer!!.release()
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first back event is handled, stopping playback before finishing. Repeats from a
        // held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            destroy_init()
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.detailOperate -> {
                DLog.log("personalDetailFileOperate!!.setOnClickListener()")
                if (mediaPlayer!!.isPlaying) {
                    DLog.log("mediaPlayer!!.isPlaying()")
                    pauseRecord()
                } else if (isPrepare) {
                    // Before the player is prepared there is nothing to start.
                    DLog.log("mediaPlayer!!.isNotPlaying()")
                    playRecord()
                }
            }
            // The popup exists only after the detail request has answered, so taps before that are
            // ignored.
            R.id.share_button -> if (::devicePopWindow.isInitialized) devicePopWindow.showAsDropDown(personalDetailFileShare,-280,10)
            R.id.showFileResult -> {
                DLog.log("嘻嘻嘻嘻休息休息休息下")
                // Only status "3" opens the result dialog; every other value only shows a toast
                // about the recording's upload or analysis state.
                if (personalFileStatus.equals("3")){
                    showResultDialog()
                }
                else if (personalFileStatus.equals("0")){
                    Toast.makeText(this,"录音未上传，请上传后分析",Toast.LENGTH_LONG).show()
                }
                else if (personalFileStatus.equals("1")){
                    Toast.makeText(this,"录音上传成功，请分析",Toast.LENGTH_LONG).show()
                }
                else if (personalFileStatus.equals("2")) {
                    Toast.makeText(this,"正在为您分析，请耐心等待",Toast.LENGTH_LONG).show()
                }
                else {
                    Toast.makeText(this,"录音分析失败",Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    //设置背景窗口透明度
    private fun backgroundAlpha(bgAlpha: Float) {
        // Sets the alpha of the whole window and asks for dimming behind it.
        val lp = this@RecordShowActivity.window.attributes
        lp.alpha = bgAlpha
        window.attributes = lp
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        // Buffering percent is scaled to the bar's max, e.g. max 120000 with 25% gives secondary
        // progress 30000.
        personalSeekBar!!.secondaryProgress = personalSeekBar!!.max * percent / 100
        var currentProgress = personalSeekBar!!.max * mediaPlayer!!.currentPosition / mediaPlayer!!.duration
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // Clearing the flag blocks play and drag until the repeated prepare below calls onPrepared
        // again.
        isPrepare = false
        // With the player no longer playing, this reset takes the index and list back to the first
        // part.
        personalSeekBar!!.progress = 0
        initMediaPlayer()
        personalDetailFileOperate!!.setImageResource((R.drawable.record_play))
    }

    override fun onPrepared(mp: MediaPlayer?) {
        isPrepare = true
        personalSeekBar!!.isEnabled = true
        // The max is the duration in ms, so progress, seekTo and timeList all use milliseconds.
        personalSeekBar!!.max = mp!!.duration
        updateTime(music_total_time!!,mp.duration)
    }

}
