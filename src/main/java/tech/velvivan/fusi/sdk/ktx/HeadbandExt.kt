/*
 * Null-safe status helpers: a null headband reads as DISCONNECTED, and the flags below compare
 * that status or battery level against fixed thresholds.
 */
package tech.velvivan.fusi.sdk.ktx

import tech.velvivan.fusi.sdk.ktx.HeadbandStatus.*

val IHeadband?.state: HeadbandStatus
    get() {
        return this?.state ?: HeadbandStatus.DISCONNECTED
    }

val IHeadband?.simpleState: HeadbandStatus
    get() {
        // Statuses not listed here fall through to CONTACTED.
        return when (this.state) {
            CONNECTING, DISCONNECTED -> DISCONNECTED
            NO_CONTACT, CONTACTING -> NO_CONTACT
            else -> CONTACTED
        }
    }

// 连接状态
val IHeadband?.isConnected
    get() = this.state >= NO_CONTACT

// 贴合状态
val IHeadband?.isContacted
    get() = this.state == CONTACTED

// 是否低电量（小于 20%）
val IHeadband?.isLowPower
    get() = (this?.batteryLevel ?: 0F) < 0.2F
