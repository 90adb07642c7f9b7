/*
 * Drives a password-reset screen: the user enters a phone number, requests a verification code
 * through MessageCodeViewModel, then submits a new password with that code to the server's forget
 * endpoint. Three text watchers enable the confirm button once every field reaches its minimum
 * length. The code button is disabled on tap and turned back on by a view-model error, by a
 * missing network, or when the countdown ends; the countdown starts once the view model reports a
 * valid number. A successful reset opens LoginActivity and finishes this screen.
 */
package com.milevex.cloudmanager.user.forgetpassword

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.isNetworkAvailable
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.common.showToast
import com.milevex.cloudmanager.common.timer
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.user.GetCodeFrom
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.securitycode.MessageCodeViewModel
import com.milevex.cloudmanager.user.securitycode.MessageCodeViewModelFactory
import com.milevex.cloudmanager.utils.requestBackData

class ForgetPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forget_password)

        val username = findViewById<EditText>(R.id.username)
        val backButton: ImageButton = findViewById(R.id.back_button)
        backButton.setOnClickListener {
            // Result code 0 is Activity.RESULT_CANCELED, returned with the launching intent before
            // the activity closes.
            setResult(0,intent)
            finish()
        }

        val obtainButton = findViewById<Button>(R.id.obtain_code)
        val clearImage = findViewById<ImageView>(R.id.clear_text)

        val password = findViewById<AppCompatEditText>(R.id.new_password)
        val verifyCode = findViewById<AppCompatEditText>(R.id.verify_code)
        val confirmButton = findViewById<Button>(R.id.confirm_button)
        val loading = findViewById<ProgressBar>(R.id.loading)

        clearImage.setOnClickListener {
            username.setText("")
        }

        // Starts disabled; only the text watchers below ever enable it.
        confirmButton.isEnabled = false
        confirmButton.setOnClickListener {
            // Re-checks the 6-character minimum on tap, so a 5-character password shows a toast
            // and sends nothing.
            if (password.text.toString().length<6){
                Toast.makeText(this,"密码长度不能小于6位",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (isNetworkAvailable(this)){
                loading.visibility = View.VISIBLE
                val params = HashMap<String, String>()
                params["phone"] = username.text.toString()
                // The md5 extension is applied twice to the entered password, so the plain text is
                // not placed in the request.
                params["password"] = password.text.toString().md5().md5()
                params["code"] = verifyCode.text.toString()
                val url = baseUrl + "forget"
                // Success path ignores its string argument, toasts, starts LoginActivity and
                // finishes, so the spinner is left visible as the screen closes.
                val onResponse: (String) -> Unit = {
                    Toast.makeText(this,"设置新密码成功",Toast.LENGTH_SHORT).show()
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                // Failure hides the spinner and toasts the message string it receives, leaving the
                // form filled so the user can retry.
                val onFailure: (String) -> Unit = {
                    loading.visibility = View.GONE
                    Toast.makeText(this,it,Toast.LENGTH_SHORT).show()
                }
                // Passes this activity as context together with both callbacks and the form
                // parameters.
                requestBackData(url, "post", this, params, onResponse, onFailure)
            }else{
                Toast.makeText(this,"请检查网络连接",Toast.LENGTH_SHORT).show()
            }
        }

        password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                // All three watchers share this test, so editing any field can enable the button:
                // a 6-character password, an 11-digit phone and a 4-character code are enough. The
                // test only enables and never disables.
                if (password.length() >= 6 && username.length() >= 11 && verifyCode.length() >= 4) {
                    confirmButton.isEnabled = true
                    confirmButton.background.setColorFilter(Color.parseColor("#FF003CFF"), PorterDuff.Mode.DARKEN)
                }
            }

        })
        verifyCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                if (password.length() >= 6 && username.length() >= 11 && verifyCode.length() >= 4) {
                    confirmButton.isEnabled = true
                    confirmButton.background.setColorFilter(Color.parseColor("#FF003CFF"), PorterDuff.Mode.DARKEN)
                }
            }

        })
        username.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                // Any Throwable from this watcher is caught and dropped, so it cannot propagate
                // out of the text change.
                try {
                    if (password.length() >= 6 && username.length() >= 11 && verifyCode.length() >= 4) {
                        confirmButton.isEnabled = true
                        confirmButton.background.setColorFilter(
                            Color.parseColor("#FF003CFF"),
                            PorterDuff.Mode.DARKEN
                        )
                    }
                    // The clear icon shows only while the phone field holds text; tapping it
                    // empties the field, which reruns this watcher and hides the icon again.
                    if (p0.toString().isNotEmpty()){
                        clearImage.visibility = View.VISIBLE
                    }else{
                        clearImage.visibility = View.GONE
                    }
                } catch (e:Throwable){}
            }
        })
        // Built once and reused for each request; the first lambda writes the remaining count onto
        // the code button, the second restores its enabled state, colour and label at the end.
        val countDownTimer = timer(45L,1L,{
            obtainButton.text = "${it}秒"
        },{
            obtainButton.isEnabled = true
            obtainButton.setTextColor(resources.getColor(R.color.colorBlue))
            obtainButton.text = getString(R.string.obtain_security_code)
        })

        val messageCodeViewModel =
            ViewModelProvider(this, MessageCodeViewModelFactory())
                .get(MessageCodeViewModel::class.java)
        // An error in the form state is toasted and unlocks the button; a valid number keeps the
        // button locked, greys it and starts the countdown.
        messageCodeViewModel.messageCodeForm.observe(
            this,
            Observer { codeFormState ->
                codeFormState.phoneNumberError?.let {
                    showToast(it)
                    obtainButton.isEnabled = true
                }
                if (codeFormState.isPhoneNumberValid) {
                    // Code requested: grey out the button and start the resend countdown
                    obtainButton.setTextColor(resources.getColor(R.color.colorFontLightGrey))
                    countDownTimer.start()
                }
            })
        // Only a successful result's hint is shown; other results produce nothing here.
        messageCodeViewModel.messageCodeResult.observe(this) { result ->
            result.success?.let { showToast(it.hint) }
        }

        obtainButton.setOnClickListener {
            // Disabled at once so repeated taps cannot fire duplicate requests; it is turned back
            // on by a form error, by the no-network branch, or when the countdown ends.
            obtainButton.isEnabled = false
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // Dismisses the soft keyboard using the decor view's window token.
            imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            if (isNetworkAvailable(this)) {
                // Sends the phone text exactly as typed, tagged with GetCodeFrom.Login.from as its
                // source.
                messageCodeViewModel.getMessageCode(phone = username.text.toString(),from = GetCodeFrom.Login.from)
            } else {
                showToast("请检查网络连接")
                obtainButton.isEnabled = true
            }
        }

    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

}
