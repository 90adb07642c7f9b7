/*
 * Shows the first voiceprint setup screen and forwards its launch extras to the second screen. It
 * reads voiceId, flag and code from the starting intent and passes them on unchanged when the user
 * taps next.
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

class VoiceRecordOneActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //检查网络连接
        if (!isNetworkAvailable(this)) {
            showToast("请检查网络连接")
        }
        setContentView(R.layout.voice_record_one)

        // voiceId may be null, and flag defaults to 0 and code to 1 when they are absent.
        val voiceId = intent.getStringExtra("voiceId")
        val flag = intent.getIntExtra("flag", 0)
        val code = intent.getIntExtra("code", 1)

        findViewById<TextView>(R.id.title_textView).text = "声纹设置"

        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            this.finish()
        }

        findViewById<Button>(R.id.next_step).setOnClickListener {
            val intent = Intent(this, VoiceRecordTwoActivity::class.java).apply {
                putExtra("voiceId", voiceId)
                putExtra("flag", flag)
                putExtra("code", code)
            }
            startActivity(intent)
            // Finishing here removes this screen from the back stack.
            this.finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        DLog.log("Destroyed LoginActivity")
    }

}
