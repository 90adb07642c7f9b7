package com.milevex.cloudmanager.user

/**
 * Lists the two flows that request a message code.
 */
enum class GetCodeFrom(val from: String){
    Login("login"),//使用message code登录时
    ForgetPassword("forget")//忘记密码时
}
