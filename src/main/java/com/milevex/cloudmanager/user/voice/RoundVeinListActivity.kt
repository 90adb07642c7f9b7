/*
 * Shows the user's voiceprint recordings, fetched from the server, in a list and lets the user
 * delete them. loadData posts to the list endpoint, turns each JSON record into a VoicePrint, and
 * hands the list plus the activity's one MediaPlayer to a new RoundAdapter. The adapter's item
 * clicks come back through onItemClickListener into deleteVoice's confirmation dialog. A confirmed
 * delete posts the id, then calls loadData again to rebuild the list. The MediaPlayer is shared
 * with each adapter and is released only in onDestroy.
 */
package com.milevex.cloudmanager.user.voice

import android.media.MediaPlayer
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.alibaba.fastjson.JSON
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.http.data.getBaseUrl
import com.milevex.cloudmanager.ui.files.data.VoicePrint
import com.milevex.cloudmanager.utils.getDateTime
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.audio.Handy

class RoundVeinListActivity : AppCompatActivity(), RoundAdapter.OnItemClickListener {
    private var roundadapter: RoundAdapter? = null
    /**
     * Created eagerly and passed to every RoundAdapter; set to null only in onDestroy.
     */
    private var mp: MediaPlayer? = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_round_vein)

        val listTitle = findViewById<TextView>(R.id.title_textView)
        listTitle.text = "声纹设置"
        val back = findViewById<ImageButton>(R.id.back_button)
        back.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on each resume unless the shared player is still playing, so an
        // ongoing playback isn't disrupted by a new adapter.
        if (mp == null || (!mp!!.isPlaying)) {
            loadData()
        }

    }

    // Up to three attempts; returns the length in whole seconds, or 0 if every attempt fails
    fun getDuration(abs: String): Int {
        for (i in 0..2) {
            val time = Handy()
            try {
                val duration = time.getDuration(abs)
                // The value is scaled by 0.001 and truncated, e.g. 5400 becomes 5.4 and then 5. A
                // null result throws here and counts as a failed attempt.
                val dur = (duration!!.toInt()) * 0.001
                return dur.toInt()
            } catch (ex: Exception) {
            } finally {
                // Each attempt uses its own Handy instance, released whether or not that attempt
                // succeeded.
                time.release()
            }
        }
        return 0
    }


    override fun onDestroy() {
        if (mp != null) {
            // The player is stopped before release only when it is playing, then nulled.
            if (mp!!.isPlaying) mp!!.stop()
            mp!!.release()
            mp = null
        }


        super.onDestroy()
    }


    var reference: Long = 0

    override fun onItemClickListener(id: String, name: String) {
        deleteVoice(id, name)
    }

    private fun initListener() {
        // Must run after roundadapter is assigned, because of the non-null assertion.
        roundadapter!!.setOnItemClickListener(this)
    }

    fun loadData() {
        val voiceMap: ArrayList<VoicePrint> = ArrayList()

        val map = HashMap<String, String>()
        // The request sends an empty parameter map.
        requestBackData(
            getBaseUrl() + "vocallist",
            "post",
            this, map,
            {
                val jsonStr = JSON.parseObject(it)
                val arr = jsonStr.getJSONArray("data")
                for (i in arr.indices) {
                    val job = JSON.parseObject(arr[i].toString())
                    val item = VoicePrint()
                    item.id = job.getString("id")
                    item.createDate = job.getString("generate_time")
                    // generate_time is replaced by its reformatted string.
                    item.createDate = getDateTime(
                        item.createDate,
                        "yyyy年M月d日 HH:mm:ss"
                    )
                    // The server's time value stays only when oss_path is empty. Otherwise it is
                    // overwritten by getDuration, which yields 0 if every attempt fails.
                    item.duration = job.getIntValue("time")
                    item.absPath = job.getString("oss_path")
                    if (item.absPath.isNullOrEmpty()) {
                        item.flag = 0
                    } else {
                        item.duration = getDuration(item.absPath)
                        item.flag = 1

                    }

                    item.code = job.getIntValue("code")
                    // The code is appended after a literal 0, so code 3 gives ...03 and code 12
                    // gives ...012.
                    item.name = ("声纹录音0${job.getIntValue("code")}")
                    voiceMap.add(item)
                }
                val roundlist = findViewById<ListView>(R.id.round_list)
                //适配器
                roundadapter = RoundAdapter(
                    this,
                    voiceMap, mp!!
                )
                initListener()
                roundlist?.adapter = roundadapter
                roundadapter?.notifyDataSetChanged()
            },
            {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            })


    }

    fun deleteVoice(id: String, voiceName: String) {
        val alertDialog = AlertDialog.Builder(this@RoundVeinListActivity).create()
        // The dialog is shown before its window content is replaced, so the custom views below are
        // looked up only after setContentView.
        alertDialog.show()
        val window = alertDialog.window ?: return
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window.setContentView(R.layout.alert_remind)
        val alert_content = alertDialog.findViewById<TextView>(R.id.alert_content)
        val btn_sure = alertDialog.findViewById<Button>(R.id.btn_sure)
        val btn_cancel = alertDialog.findViewById<Button>(R.id.btn_cancel)
        alert_content!!.text = ("确认要删除${voiceName}?")
        val map = HashMap<String, String>()
        map["id"] = id
        btn_sure!!.setOnClickListener {
            alertDialog.dismiss()
            // Nothing changes locally on success; the list is refreshed by refetching it.
            requestBackData(getBaseUrl() + "vocaldel", "post", this, map,
                {
                    loadData()
                },
                {
                    Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                })
        }
        btn_cancel!!.setOnClickListener { alertDialog.dismiss() }

    }

}
