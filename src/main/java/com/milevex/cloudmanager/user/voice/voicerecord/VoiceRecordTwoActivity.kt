/*
 * Step screen that passes the voiceId, flag and code extras unchanged to VoiceRecordThreeActivity
 * when next is tapped, then finishes itself, so going back from recording skips this screen.
 * Missing extras are sent on as flag 0, code 1 and a null voiceId.
 */
package com.milevex.cloudmanager.user.voice.voicerecord

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.common.isNetworkAvailable
import com.milevex.cloudmanager.common.showToast

class VoiceRecordTwoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a warning; the screen still opens and the next button still works.
        if (!isNetworkAvailable(this)) {
            showToast("请检查网络连接")
        }
        setContentView(R.layout.voice_record_two)
        val voiceId = intent.getStringExtra("voiceId")
        val flag = intent.getIntExtra("flag", 0)
        val code = intent.getIntExtra("code", 1)
        findViewById<TextView>(R.id.title_textView).text = "声纹设置"
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            //关闭界面
            this.finish()
        }
        findViewById<Button>(R.id.next_step).setOnClickListener {
            val intent = Intent(this, VoiceRecordThreeActivity::class.java)
            intent.putExtra("voiceId", voiceId)
            intent.putExtra("flag", flag)
            intent.putExtra("code", code)
            startActivity(intent)
            this.finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        DLog.log("Destroyed LoginActivity")
    }
}
