package tech.velvivan.focusnow.data.entity.response

data class ResponseAppChangeInfo(
    val latestVersionCode: Int,
    val latestVersion: String,
    val isConstraint: String,
    val releaseNotes: List<String>,
    val url: String,
    val size: String,
    val md5: String
)

data class ResponseGetUploadAvatarTicketEntity(
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val bucketName: String,
    val resourcesUri: String,
    val imageUrl: String?
)

data class ResponseUserFeedbackEntity(val receiptNumber: String)
