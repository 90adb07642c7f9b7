/*
 * Checks a phone number locally and asks the data source to send a message code only if the number
 * passes, exposing two streams to the UI. Form validity is set synchronously with value. The
 * request outcome is delivered through postValue, so the callback can run on any thread. Both
 * success and failure become a hint resource in the success slot of SecurityCodeResult.
 */
package com.milevex.cloudmanager.user.securitycode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.isPhoneNumberValid
import com.milevex.cloudmanager.http.HttpResult
import com.milevex.cloudmanager.user.securitycode.data.MessageCodeDataSource

class MessageCodeViewModel(private val dataSource: MessageCodeDataSource) : ViewModel() {

    private val _messageCodeForm = MutableLiveData<MessageCodeFormState>()
    val messageCodeForm: LiveData<MessageCodeFormState> = _messageCodeForm

    private val _messageCodeResult = MutableLiveData<SecurityCodeResult>()
    val messageCodeResult: LiveData<SecurityCodeResult> = _messageCodeResult

    fun getMessageCode(phone: String, from: String) {
        // An invalid number sets the error resource, and no request is sent.
        if (!phone.isPhoneNumberValid()) {
            _messageCodeForm.value = MessageCodeFormState(phoneNumberError = R.string.invalid_phone, isPhoneNumberValid = false)
        } else {
            _messageCodeForm.value = MessageCodeFormState(isPhoneNumberValid = true)
            dataSource.getCode(phone,from, {
                if (it is HttpResult.Success) {
                    _messageCodeResult.postValue(SecurityCodeResult(MessageCodeSuccessView(R.string.message_code_has_sent)))
                } else if (it is HttpResult.Failure) {
                    _messageCodeResult.postValue(SecurityCodeResult(MessageCodeSuccessView(R.string.message_code_sent_fail)))
                }
            })

        }
    }

}
