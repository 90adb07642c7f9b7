package com.milevex.cloudmanager.user.securitycode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.milevex.cloudmanager.user.securitycode.data.MessageCodeDataSource

/**
 * Builds MessageCodeViewModel with the data source that asks the server for a message code.
 */
class MessageCodeViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MessageCodeViewModel::class.java)) {
            return MessageCodeViewModel(MessageCodeDataSource()) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
