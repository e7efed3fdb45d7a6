package tech.velvivan.focusnow.data.entity

// Bodies of the code, password and phone calls in app/network/api/UserAuthApi.kt.

/** POST /captcha/send. type 1 is register, 3 is binding a phone. */
data class SendVerifyCode(val account: String, val type: Int)

data class VerifyCode(val account: String, val code: String, val type: Int)

/** PATCH /account/password/reset with the code sent to account and the new plain password. */
data class ResetPassWord(val account: String, val password: String, val code: String)

/** POST /auth/phone/bind: the phone, its new plain password, the code sent to it, the third-party entry. */
data class BindPhone(val phone: String, val password: String, val code: Int, val externalId: Int)

/** POST /auth/account/merge: the phone account that the signed-in account joins, with the bind code. */
data class MergePhone(val phone: String, val password: String, val code: Int)
