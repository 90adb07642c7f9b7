/*
 * Hands the ViewModel provider a LoginViewModel wired to a LoginRepository over a new
 * LoginDataSource, and refuses any other requested class with IllegalArgumentException.
 */
package com.milevex.cloudmanager.user.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.milevex.cloudmanager.user.login.data.LoginDataSource
import com.milevex.cloudmanager.user.login.data.LoginRepository

/**
 * Builds LoginViewModel with its repository and the Fuel-backed data source.
 */
class LoginViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is also true when a supertype of LoginViewModel is asked for, and the
        // cast to T then still holds.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(LoginRepository(LoginDataSource())) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
