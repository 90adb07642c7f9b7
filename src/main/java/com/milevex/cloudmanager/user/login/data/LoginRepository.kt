/*
 * Passes tag, username and password to LoginDataSource and rewraps each Success or Failure it
 * reports into a new HttpResult of the same kind for the caller's callback.
 */
package com.milevex.cloudmanager.user.login.data

import com.milevex.cloudmanager.http.HttpResult
import com.milevex.cloudmanager.user.login.data.model.UserInfo

class LoginRepository(val dataSource: LoginDataSource) {

    fun login(tag: Int, username: String, password: String, code: String, httpRes: (HttpResult<UserInfo>) -> Unit) {

        dataSource.login(tag, username, password) {
            if (it is HttpResult.Success) {
                httpRes(HttpResult.Success(it.data))
            } else if (it is HttpResult.Failure) {
                httpRes(HttpResult.Failure(it.error))
            }
        }
    }
}
