package tech.velvivan.focusnow.data.entity.request

data class RequestResetPassWordEntity(val oldPassword: String, val newPassword: String)
