/*
 * Checks login input and runs the login through the repository. Both outcomes are published as
 * LiveData for the screen to observe. setLoginType picks the rules: username with password, or any
 * other type handled as phone with message code. loginUsernameChanged gives lenient feedback while
 * typing. Each login call reruns the stricter submit checks, and only a valid form state reaches
 * the repository, whose Success becomes a display name and whose Failure becomes an error message.
 */
package com.milevex.cloudmanager.user.login

import android.text.TextUtils
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.http.HttpResult
import com.milevex.cloudmanager.user.LoginType
import com.milevex.cloudmanager.user.login.data.LoginRepository

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    /**
     * Username and password rules apply until setLoginType is called; both validation paths read
     * this.
     */
    private var loginType: LoginType = LoginType.UsernameWithPassword

    fun setLoginType(type: LoginType) {
        loginType = type
    }

    fun login(username: String, password: String, code: String) {
        checkLoginData(username, password)
        // checkLoginData assigns the form state synchronously in every branch, so the value is
        // non-null here and already current.
        if (!loginFormState.value!!.isDataValid)
            return

        // Always sends the phone-with-code tag, and the data source sends password as the verify
        // value. postValue may be called from any thread, so the callback can publish the result
        // directly.
        loginRepository.login(LoginType.PhoneWithMessageCode.tag, username, password, code) {
            if (it is HttpResult.Success)
                _loginResult.postValue(
                        LoginResult(
                                success = LoggedInUserView(displayName = it.data.name)
                        )
                )
            else if (it is HttpResult.Failure)
                _loginResult.postValue(LoginResult(errorMsg = it.error))
        }
    }

    fun login(username: String, password: String) {
        checkLoginData(username, password)
        if (!loginFormState.value!!.isDataValid)
            return

        loginRepository.login(LoginType.UsernameWithPassword.tag, username, password, "") {
            if (it is HttpResult.Success)
                _loginResult.postValue(
                        LoginResult(
                                success = LoggedInUserView(displayName = it.data.name)
                        )
                )
            else if (it is HttpResult.Failure)
                _loginResult.postValue(LoginResult(errorMsg = it.error))
        }
    }

    fun loginUsernameChanged(username: String) {
        // Typing checks are looser than submit checks: an empty username or a partial phone number
        // passes here, so a valid state here does not mean the data can be submitted.
        when (loginType) {
            LoginType.UsernameWithPassword -> {
                if (!isUserNameValidWhenTextChanged(username))
                    _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
                else
                    _loginForm.value = LoginFormState(isDataValid = true)
            }
            else -> {
                if (!isPhoneNumberValidWhenTextChanged(username))
                    _loginForm.value = LoginFormState(usernameError = R.string.invalid_phone)
                else
                    _loginForm.value = LoginFormState(isDataValid = true)
            }
        }
    }

    private fun checkLoginData(username: String, password: String) {
        when (loginType) {
            LoginType.UsernameWithPassword -> {
                if (!isUserNameValidWhenSubmit(username))
                    _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
                else if (!isPasswordValid(password))
                    _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
                else
                    _loginForm.value = LoginFormState(isDataValid = true)
            }
            else -> {
                // At submit the phone must be all digits, exactly 11 long and match
                // Patterns.PHONE. For example, '1380013' passes the typing check but fails here
                // with incorrect_format_phone.
                if (TextUtils.isDigitsOnly(username) &&
                        username.length == 11 &&
                        Patterns.PHONE.matcher(username).matches()) {
                    if (!isMessageCodeValid(password))
                        _loginForm.value = LoginFormState(passwordError = R.string.invalid_message_code)
                    else
                        _loginForm.value = LoginFormState(isDataValid = true)
                } else {
                    _loginForm.value = LoginFormState(usernameError = R.string.incorrect_format_phone)
                }
            }
        }
    }

    // 用户名不能包含特殊字符
    private fun isUserNameValidWhenTextChanged(username: String) = !containsSpecialCharacter(username)

    // 用户名不能为空不能包含特殊字符
    private fun isUserNameValidWhenSubmit(username: String) =
            username.isNotBlank() && !containsSpecialCharacter(username)

    // 手机号只能有数字
    private fun isPhoneNumberValidWhenTextChanged(phone: String) =
            if (phone.isBlank()) {
                // An empty field counts as valid while typing; the submit check rejects it.
                true
            } else {
                TextUtils.isDigitsOnly(phone) &&
                        phone.length <= 11 &&
                        !containsSpecialCharacter(phone)
            }

    private fun isPasswordValid(password: String): Boolean {
        // At least six characters: '12345' fails, '123456' passes.
        return password.length > 5
    }

    private fun isMessageCodeValid(code: String): Boolean {
        // Digits only and at least four long, so '123' fails and '1234' passes; an empty code
        // fails on length.
        return TextUtils.isDigitsOnly(code) && code.length >= 4
    }

    private fun containsSpecialCharacter(text: String): Boolean {
        // True if any single character of the class appears anywhere. Characters outside it, such
        // as '.', '@', '_' and '-', are allowed, so 'a.b@c' passes.
        val pattern = "[!\$^&*+=|{}';\",<>/?~！#￥%…—【】‘；：”“。，、？]".toRegex()
        return pattern.containsMatchIn(text)
    }
}
