/*
 * Lets the user change their password. Each of the three password fields gets the same text
 * watcher. Once all three fields hold at least six characters, the watcher swaps the nocomplete
 * button for the complete button. Pressing complete double-hashes all three values and posts them
 * to the user/changepassword endpoint. A progress bar stays visible until either the success or
 * the error callback hides it, and on success the login screen is opened.
 */
package com.milevex.cloudmanager.user.updatepasswrod

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.alibaba.fastjson.JSONObject
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.common.isNetworkAvailable
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.utils.requestBackData

class UpdatePasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The connectivity check only shows a toast; it does not stop onCreate, so the layout and
        // listeners are still set up while offline.
        if (!isNetworkAvailable(this))
        {
            showToast("请检查网络连接")
        }

        setContentView(R.layout.update_password)
        findViewById<TextView>(R.id.title_textView).text = "修改密码"
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            finish()
        }

        // The watchers on oldPassword and newPassword below are copies of this one. Each reads all
        // three fields, not just its own, so whichever field finishes the set triggers the swap.
        // For example, with old and new at 6 characters and confirm at 5, typing a sixth character
        // into confirm shows complete and hides nocomplete.
        findViewById<AppCompatEditText>(R.id.confirmPassword).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                // Only lengths are compared here; the watcher does not check whether newPassword
                // and confirmPassword match.
                if (findViewById<AppCompatEditText>(R.id.oldPassword).text.toString().length>=6&&
                    findViewById<AppCompatEditText>(R.id.newPassword).text.toString().length>=6&&
                    findViewById<AppCompatEditText>(R.id.confirmPassword).text.toString().length>=6)
                {
                    findViewById<Button>(R.id.complete).visibility = View.VISIBLE
                    findViewById<Button>(R.id.nocomplete).visibility = View.GONE
                }
            }
        })

        findViewById<AppCompatEditText>(R.id.oldPassword).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                if (findViewById<AppCompatEditText>(R.id.oldPassword).text.toString().length>=6&&
                    findViewById<AppCompatEditText>(R.id.newPassword).text.toString().length>=6&&
                    findViewById<AppCompatEditText>(R.id.confirmPassword).text.toString().length>=6)
                {
                    findViewById<Button>(R.id.complete).visibility = View.VISIBLE
                    findViewById<Button>(R.id.nocomplete).visibility = View.GONE
                }
            }
        })

        findViewById<AppCompatEditText>(R.id.newPassword).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                if (findViewById<AppCompatEditText>(R.id.oldPassword).text.toString().length>=6&&
                    findViewById<AppCompatEditText>(R.id.newPassword).text.toString().length>=6&&
                    findViewById<AppCompatEditText>(R.id.confirmPassword).text.toString().length>=6)
                {
                    findViewById<Button>(R.id.complete).visibility = View.VISIBLE
                    findViewById<Button>(R.id.nocomplete).visibility = View.GONE
                }
            }
        })

        findViewById<Button>(R.id.complete).setOnClickListener {
            // Only the new password's length is re-checked at click time. The old and confirm
            // fields are sent as they are.
            if(findViewById<AppCompatEditText>(R.id.newPassword).text.toString().length<6)
            {
                Toast.makeText(this,"密码长度不能少于6位",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val map = mutableMapOf<String,String>()
            // The md5 extension is applied twice, so what goes into the request is the hash of the
            // hash, never the typed text.
            map["old_password"] = findViewById<AppCompatEditText>(R.id.oldPassword).text.toString().md5().md5()
            map["new_password"] = findViewById<AppCompatEditText>(R.id.newPassword).text.toString().md5().md5()
            map["confirm_password"] = findViewById<AppCompatEditText>(R.id.confirmPassword).text.toString().md5().md5()

            // The progress bar is shown before the request starts, and both callbacks below hide
            // it again.
            findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            // Posts the map to baseUrl plus user/changepassword. On success, the parsed JSON
            // result is not used: the code just shows a toast and starts LoginActivity, and this
            // activity is not finished. On error, the callback's value is shown as a toast.
            requestBackData("${baseUrl}user/changepassword","post",this,map,
                success = {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    JSONObject.parseObject(it)
                    Toast.makeText(this,"修改密码成功",Toast.LENGTH_SHORT).show()
                    val intent = Intent(this,LoginActivity::class.java)
                    startActivity(intent)

                }, error = {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    Toast.makeText(this,it,Toast.LENGTH_SHORT).show()
                })
        }
    }

    /**
     * Short toast helper; in this class it is only called for the network check.
     */
    private fun showToast(content:String)
    {
        Toast.makeText(this,content,Toast.LENGTH_SHORT).show()
    }
    /**
     * Writes a log line through DLog when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        DLog.log("Destroyed LoginActivity")
    }
}
