/*
 * Routes the app at launch to either the main screen or the login screen, based on a saved token.
 * On a worker thread it reads the saved token and username through SPUtil and copies the username
 * into Constant.user. A non-empty token is also stored in Constant.requestSession, and
 * MainActivity opens. An empty token opens LoginActivity instead. Either way, the launch screen
 * then finishes itself.
 */
package com.milevex.cloudmanager.ui.start

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.utils.SPUtil
import kotlin.concurrent.thread

class LunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An instance that is not the task root closes at once, without routing again.
        if (!this.isTaskRoot) {
            finish()
            return
        }
        thread {
            var token = SPUtil.get(this, "token", "").toString()
            Constant.user=SPUtil.get(this, "username", "").toString()
            if ("" != token) {
                Constant.requestSession = token
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
            finishAfterTransition()
        }
    }
}
