/*
 * Backs a list of voice entries by binding each VoicePrint to a recycled row and driving one
 * shared MediaPlayer from taps on those rows. getView fills each row through a ViewHolder kept in
 * the view tag. The record button opens VoiceRecordOneActivity, and delete taps go to the listener
 * set through setOnItemClickListener. A tap on the row itself starts, pauses or switches playback.
 * The id, play button and seek bar of the entry played last are kept across calls, so the next tap
 * can reset that row. A Runnable posted on the handler advances the seek bar by one each second
 * while the player runs.
 */
package com.milevex.cloudmanager.user.voice

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.ui.files.data.VoicePrint
import com.milevex.cloudmanager.user.voice.voicerecord.VoiceRecordOneActivity

import java.io.IOException

/**
 * mp is the one player that every row shares, so starting an entry goes through reset and loads
 * the new path into that same player.
 */
class RoundAdapter(context: Context?, dataList: ArrayList<VoicePrint>, mp: MediaPlayer) :
    BaseAdapter() {
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    private var dataList: ArrayList<VoicePrint> = dataList
    var mp: MediaPlayer? = mp

    private var context: Context? = context

    /**
     * Ticker of the row played last, kept so that a tap on another row can remove its pending
     * callbacks before new playback starts.
     */
    private var thread: Runnable? = null
    /*
     * 用id而不是位置记录上次播放的条目
     */
    private var lastRecordId: String = ""
    /**
     * Play button and seek bar of the row played last, used to restore that row's icon and hide
     * its bar when playback moves elsewhere.
     */
    private var lastImageView: ImageView? = null
    private var lastProgress: ProgressBar? = null

    // 创建一个Handler对象
    private val handler: Handler by lazy {
        // The no-argument constructor binds to the looper of the thread that first touches it,
        // which is the UI thread when this happens inside a click listener.
        Handler()
    }

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Caches a row's child views so that findViewById runs only when the row is first inflated.
     */
    class ViewHolder {
        var record: Button? = null
        var playRound: ImageButton? = null
        var voiceName: TextView? = null
        var createTime: TextView? = null
        var delete: Button? = null
        var duration: TextView? = null
        var progressBar: SeekBar? = null
        var layoutId: ConstraintLayout? = null
    }

    // 定义一个删除点击事件接口，让外面使用
    interface OnItemClickListener {
        fun onItemClickListener(id: String, name: String)
    }

    // 定义成员变量得到点击事件接口
    private var mOnItemClickListener: OnItemClickListener? = null

    // 定义一个对外公开的设置监听接口的方法
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = onItemClickListener
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder?
        if (convertView == null) {
            holder = ViewHolder()
            convertView = inflater.inflate(R.layout.list_item_round, null)
            holder.progressBar = convertView.findViewById(R.id.progressBar)
            holder.playRound = convertView.findViewById(R.id.play)
            holder.createTime = convertView.findViewById(R.id.create_time)
            holder.voiceName = convertView.findViewById(R.id.voice_name)
            holder.duration = convertView.findViewById(R.id.duration)
            holder.delete = convertView.findViewById(R.id.delete)
            holder.record = convertView.findViewById(R.id.record)
            holder.layoutId = convertView.findViewById(R.id.layout_id)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // Every field and listener below is set again on each call, because a reused row still
        // carries the state of the entry it showed before.
        val print = dataList[position]

        holder.voiceName!!.text = print.name
        holder.createTime!!.text = print.createDate
        holder.duration!!.text = "" + print.duration + "秒"
        // flag 0 marks an entry that has no recording. Playback is disabled, duration and delete
        // are hidden, and the button offers recording. Any other value enables these and offers
        // re-recording.
        if(print.flag == 0){
            holder.createTime!!.text = "未录制"
            holder.playRound!!.isEnabled = false
            holder.duration!!.visibility = View.GONE
            holder.playRound!!.setBackgroundResource(R.mipmap.voice_norecord)
            holder.delete!!.visibility = View.GONE
            holder.record!!.text = "录制"
        }else{
            holder.playRound!!.isEnabled = true
            holder.duration!!.visibility = View.VISIBLE
            holder.delete!!.visibility = View.VISIBLE
            holder.playRound!!.setBackgroundResource(R.mipmap.file_voice_playing)
            holder.record!!.text = "重新录制"
        }
        // The recording screen receives the entry's id, flag and code as extras. The listener
        // captures this position's print, so it is replaced on each bind.
        holder.record!!.setOnClickListener {
            val intent = Intent(context,VoiceRecordOneActivity::class.java)
            intent.putExtra("voiceId", print.id)
            intent.putExtra("flag", print.flag)
            intent.putExtra("code", print.code)
            this.context!!.startActivity(intent)
        }

        // Only reports the id and name to the outside listener and leaves dataList unchanged. A
        // listener must be set before the first tap.
        holder.delete!!.setOnClickListener {
            mOnItemClickListener!!.onItemClickListener(print.id  , print.name )
        }


        // Example: tapping the row that is playing pauses it. Tapping it again reloads the file
        // and starts it from the beginning. Tapping another row cancels the old ticker, hides the
        // old bar, stops the player and starts the new file.
        holder.layoutId!!.setOnClickListener {
            if (print.flag == 0) {
                return@setOnClickListener
            }
            holder.progressBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {

                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                // Seek bar units are seconds, while MediaPlayer.seekTo takes milliseconds, so
                // releasing the bar at 12 seeks to 12000.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    val progress = seekBar.progress
                    holder.progressBar!!.progress = progress
                    mp!!.seekTo(progress * 1000)
                }

            })
            // The bar is shown and set back to 0 on every tap, including a tap that pauses.
            holder.progressBar!!.visibility = View.VISIBLE
            holder.progressBar!!.progress = 0
            if (lastRecordId.isNotEmpty()) {
                // 暂停播放
                if (lastRecordId === print.id) {
                    if (mp!!.isPlaying) {
                        lastImageView!!.setBackgroundResource(R.mipmap.file_voice_playing)
                        mp!!.pause()
                    } else {
                        lastImageView!!.setBackgroundResource(R.mipmap.file_voice_pausing)
                        try {
                            mp!!.reset()
                            mp!!.setDataSource(print.absPath)
                            mp!!.prepare()
                            mp!!.start()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // The old ticker is removed first so that it stops moving a bar that is about
                    // to be hidden.
                    handler.removeCallbacks(thread!!)
                    lastProgress!!.progress = 0
                    lastProgress!!.visibility = View.GONE
                    lastImageView!!.setBackgroundResource(R.mipmap.file_voice_playing)
                    mp!!.stop()
                    holder.playRound!!.setBackgroundResource(R.mipmap.file_voice_pausing)
                    try {
                        mp!!.reset()
                        mp!!.setDataSource(print.absPath)
                        mp!!.prepare()
                        mp!!.start()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

            } else {
                // Clears any earlier bar before the first start.
                if (lastProgress != null) {
                    handler.removeCallbacks(thread!!)
                    lastProgress!!.progress = 0
                    lastProgress!!.visibility = View.GONE
                }
                holder.playRound!!.setBackgroundResource(R.mipmap.file_voice_pausing)
                // reset returns the player to its idle state so that setDataSource is accepted.
                // prepare is synchronous, so the tap blocks until the file is ready.
                try {
                    mp!!.reset()
                    mp!!.setDataSource(print.absPath)
                    mp!!.prepare()
                    mp!!.start()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // These values let the next tap tell a repeat on this row from a switch to another
            // row.
            lastImageView = holder.playRound
            lastRecordId = print.id
            lastProgress = holder.progressBar
            // A one-element array lets the Runnable update a counter it has captured.
            val i = intArrayOf(0)
            // While the player runs, each tick adds one to the bar and reposts itself after 1000
            // ms until the count passes print.duration. Example: with a duration of 5, ticks 1
            // through 5 repost. When the player is paused or stopped, the row's icon and bar are
            // reset and no further tick is posted.
            thread = Runnable {
                try {
                    if (mp!!.isPlaying) {
                        i[0] = holder.progressBar!!.progress + 1
                        holder.progressBar!!.progress = i[0]
                        // The max comes from the entry's duration so that the bar and the seconds
                        // count use the same units.
                        holder.progressBar!!.max = print.duration
                        if (i[0] <= print.duration) {
                            handler.postDelayed(thread!!, 1000)
                        } else {
                            holder.playRound!!.setBackgroundResource(R.mipmap.file_voice_playing)
                            holder.progressBar!!.progress = 0
                            holder.progressBar!!.visibility = View.GONE

                            handler.post(thread!!)
                        }
                    } else {
                        holder.playRound!!.setBackgroundResource(R.mipmap.file_voice_playing)
                        holder.progressBar!!.visibility = View.GONE
                        holder.progressBar!!.progress = 0
                    }
                } catch (e: Exception) {
                }

            }
            // The first tick runs at once, so a playing bar moves to 1 right away.
            handler.post(thread!!)
        }

        return convertView!!
    }

}
