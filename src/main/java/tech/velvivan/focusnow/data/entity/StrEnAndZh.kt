package tech.velvivan.focusnow.data.entity

/** A name in English and in Chinese. */
data class StrEnAndZh(val eng: String, val zh: String)
