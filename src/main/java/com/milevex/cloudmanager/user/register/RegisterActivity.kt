/*
 * Registers a new account from a phone number, password and SMS code. onCreate wires every view.
 * The code button asks MessageCodeViewModel for a code, and its messageCodeForm observer greys the
 * button and starts a countdown that relabels it on each tick and restores it at the end. The
 * register button checks the agreement checkbox, then password length, then network, and posts
 * phone, double-hashed password and code to baseUrl + "regist", opening LoginActivity on success.
 * Username edits also feed a LoginViewModel set to phone-with-code mode, and the back key is
 * swallowed.
 */
package com.milevex.cloudmanager.user.register

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.common.afterTextChanged
import com.milevex.cloudmanager.common.isNetworkAvailable
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.common.showToast
import com.milevex.cloudmanager.common.timer
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.user.GetCodeFrom
import com.milevex.cloudmanager.user.LoginType
import com.milevex.cloudmanager.version.PrivacyDialog
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.login.LoginViewModel
import com.milevex.cloudmanager.user.login.LoginViewModelFactory
import com.milevex.cloudmanager.user.securitycode.MessageCodeViewModel
import com.milevex.cloudmanager.user.securitycode.MessageCodeViewModelFactory
import com.milevex.cloudmanager.utils.requestBackData
import java.util.Timer
import java.util.TimerTask

class RegisterActivity : AppCompatActivity() {
    private var loginType: LoginType = LoginType.UsernameWithPassword

    /**
     * 获取加密密码的别名
     */
    companion object {
        const val CIPHER_ALIAS = "com.milevex.experienceclouduser.password.cipher.alias"
        const val USER_INFORMATION = "com.milevex.experienceclouduser.account.information"
        const val USERNAME = "username"
        const val ENCRYPTED = "encrypted"
        const val IV = "iv"
    }

    /**
     * Assigned in onCreate before the username listener that calls it is registered, so that
     * listener never touches it uninitialised.
     */
    private lateinit var loginViewModel: LoginViewModel

    /**
     * 创建
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No network only produces a toast here; the layout still loads and each action re-checks
        // the network itself.
        if (!isNetworkAvailable(this)) {
            showToast("请检查网络连接")
        }
        setContentView(R.layout.activity_register)
        val clearImage: ImageView = findViewById(R.id.clear_text)
        val username = findViewById<AppCompatEditText>(R.id.username)
        val password = findViewById<AppCompatEditText>(R.id.password)
        val verifyCode = findViewById<AppCompatEditText>(R.id.verify_code)
        val login = findViewById<Button>(R.id.login)
        val loading = findViewById<ProgressBar>(R.id.loading)
        val userAgreement = findViewById<TextView>(R.id.user_agreement)
        val loginPolicy = findViewById<TextView>(R.id.login_policy)
        val checkBox = findViewById<CheckBox>(R.id.checkbox)
        val register = findViewById<Button>(R.id.go_login)
        val messageCode = findViewById<Button>(R.id.obtain_code)

        // Counterpart to the disabling in the click handler: re-enables the button and restores
        // its colour and label once the countdown ends.
        fun afterSend(messageCode: Button) {
            messageCode.isEnabled = true
            messageCode.setTextColor(resources.getColor(R.color.colorBlue))
            messageCode.text = getString(R.string.obtain_security_code)
        }
        // Called on each tick with the helper's current value, shown as that number plus the
        // seconds suffix.
        fun sending(messageCode: Button, it: Int) {
            messageCode.text = it.toString() + "秒"
        }

        //计时器
        val timer = timer(45L, 1L, { x -> sending(messageCode, x) }, { afterSend(messageCode) })

        val messageCodeViewModel = ViewModelProvider(this, MessageCodeViewModelFactory())
            .get(MessageCodeViewModel::class.java)

        // An error toasts and re-enables the button so the user can retry. A valid number leaves
        // the button disabled, greys it and starts the countdown, so the next tap is only possible
        // after afterSend runs.
        messageCodeViewModel.messageCodeForm.observe(this) {
            it.phoneNumberError?.let {
                showToast(it)
                messageCode.isEnabled = true
            }
            if (it.isPhoneNumberValid) {
                messageCode.setTextColor(resources.getColor(R.color.colorFontLightGrey))
                timer.start()
            }
        }
        // Only a success hint is shown; a result without success produces no message here.
        messageCodeViewModel.messageCodeResult.observe(this) { result ->
            result.success?.let { showToast(it.hint) }
        }

        /**
         * 获取验证码
         */
        messageCode.setOnClickListener {
            // Disabled at once so repeated taps cannot send several requests. It comes back on a
            // phone error, on no network, or at the end of the countdown.
            messageCode.isEnabled = false
            val inputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)

            if (isNetworkAvailable(this)) {
                messageCodeViewModel.getMessageCode(
                    username.text.toString(),
                    GetCodeFrom.Login.from
                )
            } else {
                showToast("请检查网络连接")
                messageCode.isEnabled = true
            }
        }


        //激活登录按钮
        login.isEnabled = true

        /**
         * 为用户名输入框添加删除内容按钮
         */
        username.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Shows the clear icon for any non-empty text and hides it when the field is
                    // empty.
                    if (s.toString().length > 0) clearImage.visibility = View.VISIBLE
                    else clearImage.visibility = View.GONE

                } catch (e: Throwable) {
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Clearing the text fires the watcher above with an empty value, which hides the icon
        // again.
        clearImage.setOnClickListener {
            username.setText("")
        }

        /**
         * 查看用户协议中隐私协议
         */
        userAgreement.setOnClickListener {
            // The third argument, 1, selects what the dialog shows; the policy link passes 2
            // instead.
            val dialog = PrivacyDialog(this, R.style.MyDialog, 1)
            dialog.show()
            dialog.setCanceledOnTouchOutside(true)
        }
        // Finishing after starting LoginActivity keeps this screen out of the back stack.
        register.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        /**
         * 注册按钮的点击效果
         */
        login.setOnClickListener {
            // Checks run in order: agreement checkbox, then password length, then network; only
            // the first failing one is reported.
            if (checkBox.isChecked) {
                // For example, "12345" (5 characters) shows the alert, while "123456" passes to
                // the network step.
                if (password.text.toString().length < 6) {
                    showAlertDialog("密码长度不能小于6位")
                } else {
                    if (isNetworkAvailable(this)) {
                        loading.visibility = View.VISIBLE
                        val body = HashMap<String, String>()
                        body["phone"] = username.text.toString()
                        // The md5 extension is applied to its own output, so the server receives a
                        // hash of the hash, never the plain password.
                        body["password"] = password.text.toString().md5().md5()
                        body["code"] = verifyCode.text.toString()
                        // On success the spinner is left as is because the activity finishes and
                        // opens LoginActivity. On failure the spinner is hidden and the returned
                        // message is toasted.
                        requestBackData(
                            baseUrl + "regist", "post", this, body, {
                                Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show()
                                val intent = Intent(this, LoginActivity::class.java)
                                startActivity(intent)
                                finish()
                            },
                            { str ->
                                loading.visibility = View.GONE
                                Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
                            }
                        )
                    } else {
                        Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                showAlertDialog("请先选中同意隐私政策和服务协议")

            }

        }
        /**
         * 查看用户协议中个人信息政策
         */
        loginPolicy.setOnClickListener {
            val dialog = PrivacyDialog(this, R.style.MyDialog, 2)
            dialog.show()
            dialog.setCanceledOnTouchOutside(true)
        }
//对输入框进行监听
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory())
            .get(LoginViewModel::class.java)

        // Sets LoginViewModel to phone-with-code mode instead of the username/password type held
        // in the field above.
        loginViewModel.setLoginType(LoginType.PhoneWithMessageCode)

        username.afterTextChanged {
            loginViewModel.loginUsernameChanged(
                username.text.toString()
            )
        }

        password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // The tint is applied only when password has at least 6 and username at least 11
                // characters. It is checked on password edits only, so a username typed afterwards
                // does not trigger it until the password changes again.
                if (password.length() >= 6 && username.length() >= 11) {
                    login.background.setColorFilter(
                        Color.parseColor("#510EFF"),
                        PorterDuff.Mode.DARKEN
                    )
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        }
        )
    }

    /**
     * Shows a cancelable message dialog that a one-shot Timer dismisses after 800 ms; the task
     * cancels its own Timer so the timer's thread ends.
     */
    fun showAlertDialog(msg:String){

        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
        val t1 = Timer()
        t1.schedule(object : TimerTask() {
            override fun run() {
                dialog.dismiss() // 时间到了自动销毁
                t1.cancel()
            }
        }, 800)
    }




    /**
     * Member functions win over extensions in Kotlin, so every showToast call in this class
     * resolves here rather than to the imported common one.
     */
    private fun showToast(string: String) {
        Toast.makeText(this,string,Toast.LENGTH_SHORT).show()
    }



    override fun onDestroy() {
        super.onDestroy()

        DLog.log("Destroyed LoginActivity")
    }

    /**
     * Returns true for the back key so it is consumed and the screen stays open. Every other key
     * returns false without calling super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

}
