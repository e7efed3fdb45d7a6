package tech.velvivan.focusnow.data.entity

/**
 * The signed-in user, from GET /user/info and inside LoginResponse. gender 0 is male and 1 female;
 * grade and the birth fields are 0 until the profile is filled in.
 */
data class UserInfo(
    val nickname: String,
    val avatar: String?,
    val phone: String?,
    val gender: Int,
    val grade: Int,
    val birthYear: Int,
    val birthMonth: Int,
    val birthDay: Int,
    val corns: Int,
    val division: Division,
    val externalList: List<ExternalUserInfo>?,
    val hardware: UserHardWare?
)

/** A linked third-party account; provider 0 is WeChat, 2 is QQ. */
data class ExternalUserInfo(val provider: Int)

/** PATCH /user/info from the profile form. */
data class UserInfoReqBody(
    val nickname: String,
    val birthYear: Int,
    val birthMonth: Int,
    val birthDay: Int,
    val grade: Int,
    val gender: Int
)
