/*
 * Numeric tags that identify which of the two login methods was used.
 */
package com.milevex.cloudmanager.user

enum class LoginType(val tag: Int) {
    UsernameWithPassword(1),//用户名和密码登录
    PhoneWithMessageCode(2)//手机号和验证码登录
}
