/*
 * Gathers constant ids and keys for outside services at top level and nests two groups: SdkKeys
 * pairs the SDK's ids and keys with its register and login paths, including QQ and WeChat login,
 * and StatusCodes holds two numeric error codes.
 */
package app.common

object ThirdPartyKeys {
  const val appId = "YOUR_APP_ID"
  const val appKey = "YOUR_APP_KEY"
  const val merchantId = "YOUR_MERCHANT_ID"

  const val statAppKey = "YOUR_STAT_APP_KEY"
  const val statChannelKey = "YOUR_STAT_CHANNEL_KEY"
  const val pushSecret = "YOUR_PUSH_SECRET"
  const val channelName = "OFFICIAL"

  object SdkKeys {
    const val sdkAppId = "YOUR_SDK_APP_ID"
    const val sdkAppKey = "YOUR_SDK_APP_KEY"
    const val sdkChannelId = "YOUR_SDK_CHANNEL_ID"
    const val sdkChannelKey = "YOUR_SDK_CHANNEL_KEY"
    const val sdkPackageKey = "YOUR_SDK_PACKAGE_KEY"
    const val sdkSecret = "YOUR_SDK_SECRET"
    const val registerPath = "/auth/register"
    const val loginPath = "/auth/login"
    const val qqLoginPath = "/auth/qq/login"
    const val wechatLoginPath = "/auth/wechat/login"
  }

  object StatusCodes {
    const val errorCodeFirst = 70010005
    const val errorCodeSecond = 70010003
  }

  const val qqAppId = "YOUR_QQ_APP_ID"
}
