package tech.velvivan.focusnow.data.entity

import tech.velvivan.focusnow.train.model.EEG

data class Transaction(
    val nonce: String,
    val tranType: String,
    val extra: List<String>,
    val coin: Int
)

data class TransactionResponse(
    val nonce: String,
    val value: Int,
    val createdAt: Long,
    val transactionType: String
)

data class RewardRule(val transactionType: String, val value: Int = 0)

data class SignedKey(val encKey: String)

data class Division(
    val name: String,
    val label: String,
    val icon: String,
    val stars: Int,
    val maxStars: Int
)

data class DivisionDetail(val icon: String, val name: String)

data class Career(
    val studyDurationPercent: Double,
    val totalStudyDuration: Int
)

data class UpdateUserInfo(
    val nickname: String,
    val birthYear: Int,
    val birthMonth: Int,
    val birthDay: Int,
    val grade: Int,
    val gender: Int
)

/** The PATCH user/info response: the updated user. */
typealias UpdateUserInfoRep = UserInfo

data class UserHardWare(val deviceId: String, val state: String)

data class UserPrivacyBean(
    val title: String,
    val content: String,
    val confirm: String,
    val cancelStr: String
)

data class DateEvent(
    val stage: Int,
    val expired: Boolean,
    val countDownDay: String,
    val award: Int,
    val activeCode: String?
)

data class ActiveEvent(val activeCode: String)

data class ImageSource(val fileName: String)

data class LiveRoom(val coolingTime: Long)

data class RoomFocus(val roomName: String, val focus: Double)

data class EEGReport(
    val source: String,
    val data: List<List<Double>>,
    val size: Int,
    val extra: String,
    val startTime: Long,
    val endTime: Long,
    val duration: Long,
    val lossRate: Float,
    val noiseRate: Float
)

data class StrEnAndZh(val eng: String, val zh: String)

data class Token(val token: String)

data class Image(val image: String, val coordinateAttr: List<CoordinateAttr> = emptyList())

data class PlanetResource(
    val id: Int,
    val name: String,
    val intro: String,
    val needUnlock: Boolean,
    val maxUnlockEnergy: Int,
    val adornment: Image?,
    val cover: Image?
)

data class Action(
    val data: String,
    val loop: List<Int>,
    val grow: List<Int>?
)

data class Sound(val loopData: String?)

data class CoordinateAttr(val x: Int, val y: Int, val width: Int, val height: Int)

data class UnLockLandElement(
    val landId: Int,
    val elementId: Int,
    val name: String,
    val intro: String,
    val image: String,
    val introImage: String,
    val number: Int,
    val costEnergy: Int,
    val category: Int,
    val action: Action?,
    val sound: Sound?,
    val coordinateAttr: List<CoordinateAttr>
)

data class UnlockLand(val landId: Int, var elements: List<UnLockLandElement>?)

data class UnlockProgress(
    val currentLand: Int,
    val lands: MutableList<UnlockLand>,
    var energy: Int
)

data class Event(val event: String, val eventTime: Long)

data class PlanetCareer(
    val events: List<Event>,
    val days: Int,
    val costEnergy: Int
)
