/*
 * Holds the app's fixed endpoints and page URLs, region and language checks, developer toggles,
 * and a shared video proxy cache. The toggles are booleans kept in NamedPreferences under the keys
 * "dev" and "mock_attention". BuildConfig.REGION selects the OSS endpoint and the changelog file,
 * and decides email-only mode. The proxy server is built lazily from the application returned by
 * AppUtils2 on first use. The members at the end expose the same values under other names, and
 * their JvmName annotations keep the JVM method names apart.
 */
package app.common2

import android.net.Uri
import androidx.core.content.edit
import app.context.AppUtils2
import app.context.NamedPreferences
import app.di.RewardHelper
import app.di.UserSession
import com.danikula.videocache.HttpProxyCacheServer
import tech.velvivan.focusnow.BuildConfig
import java.util.Locale

object AppConfig {

const val IS_DEBUG: Boolean = false
const val API_BASE_URL = "https://api.app.example/"
const val STATIC_BASE_URL = "https://static.app.example/dist/"
const val CHANGELOG_URL: String = "https://resources.app.example/ToC/android/changelog.json"
const val CHANGELOG_ENG_URL: String = "https://resources.app.example/ToC/android/eng/changelog.json"
const val CHANGELOG_SEA_URL: String = "https://resources.app.example/ToC/android/app/Southeast Asia/changelog.json"

/**
 * The JvmName annotations are needed because the default accessors getSimulated and setSimulated
 * would clash with the explicit functions of those names further down.
 */
@get:JvmName("simulatedValue") @set:JvmName("simulatedValue")
var simulated: Boolean = false
/**
 * This flag lives only in memory, unlike the preference-backed toggles, so it is false again after
 * each process start.
 */
var cacheEnabled: Boolean = false

const val API_EN_BASE_URL: String = "https://api-en.app.example"

fun isDevMode(): Boolean {
    return NamedPreferences.prefs.getBoolean("dev", false)
}

fun setDevMode(enabled: Boolean) {
    // The core-ktx edit block calls apply() by default, so later reads see the new value at once
    // while the disk write happens in the background.
    NamedPreferences.prefs.edit {
        putBoolean("dev", enabled)
    }
}

fun isMockAttention(): Boolean {
    return NamedPreferences.prefs.getBoolean("mock_attention", false)
}

fun setMockAttention(enabled: Boolean) {
    NamedPreferences.prefs.edit {
        putBoolean("mock_attention", enabled)
    }
}

/**
 * A build whose ENV is "prod" always gets false here, even when the stored preference is true.
 */
fun shouldMockAttention(): Boolean {
    return BuildConfig.ENV != "prod" && isMockAttention()
}

fun getOssBaseUrl(): String {
    // Any region other than "cn" counts as overseas, so it gets the US endpoint. Same values as
    // OSS_US_URL and OSS_CN_URL below.
    // The system property focus.oss overrides both: runs and tests point it at the stand-in server.
    return System.getProperty("focus.oss") ?: if (isOverseas()) "https://oss-us-west-1.aliyuncs.com" else "https://oss-cn-beijing.aliyuncs.com"
}

/**
 * A REGION of "eng" maps to the English file and "sa" to the Southeast Asia file; any other value,
 * "cn" included, falls through to the default changelog.
 */
fun getChangelogUrl(): String {
    return if (BuildConfig.REGION == "eng") {
        CHANGELOG_ENG_URL
    } else if (BuildConfig.REGION == "sa") {
        CHANGELOG_SEA_URL
    } else {
        CHANGELOG_URL
    }
}

/**
 * Only the language code is compared, so zh-CN, zh-TW and zh-HK locales all return true.
 */
fun isChineseLanguage(): Boolean {
    return "zh" == Locale.getDefault().language
}

const val OSS_CN_URL = "https://oss-cn-beijing.aliyuncs.com"
const val OSS_US_URL = "https://oss-us-west-1.aliyuncs.com"

// mall
const val ACTIVITY_PAGE_URL: String = "${STATIC_BASE_URL}mall/activity.html"
const val COMPLETE_PAGE_URL: String = "${STATIC_BASE_URL}mall/complete.html"
const val SHARE_PAGE_URL: String = "${STATIC_BASE_URL}mall/share.html"

// guide
const val GUIDE_PAGE_URL: String = "${STATIC_BASE_URL}guide/index.html?type=2"

// secret
const val SECRET_PAGE_URL: String = "${STATIC_BASE_URL}secret/index.html"

// privacy
const val PRIVACY_PAGE_URL: String = "${STATIC_BASE_URL}app/privacy/index.html"
const val CHILD_PRIVACY_PAGE_URL: String = "${STATIC_BASE_URL}app/child_privacy/index.html"

// English FAQ
const val FAQ_EN_URL: String = "https://resources-en.app.example/protocol/faq_en.html"

suspend fun fetchTrainingCompleteCount(): Int? {
    return RewardHelper.coin("TRAINING_ST_COMPL", 10)
}

fun isFeatureDisabled(): Boolean {
    return false
}

// Always false; the check is still evaluated
fun isFeatureEnabled(): Boolean {
    isFeatureDisabled()
    return false
}


// HttpProxyCacheServer instance

private val proxyServerLazy: HttpProxyCacheServer by lazy {
    HttpProxyCacheServer.Builder(AppUtils2.getApplication())
        .maxCacheSize(1024L * 1024L * 1024L) // 1GB cache limit
        .build()
}

/**
 * The JvmName avoids a clash with the getProxyServer function declared below; both return the same
 * lazy instance.
 */
@get:JvmName("proxyServerValue") val proxyServer: HttpProxyCacheServer
    get() = proxyServerLazy

// Extension functions routing a URL through the proxy cache server
fun toProxyUrl(url: String): String {
    // The first call here triggers the lazy build of the cache server, so it needs the application
    // object to exist by then.
    return proxyServer.getProxyUrl(url)
}

fun toProxyUri(url: String): Uri {
    return Uri.parse(toProxyUrl(url))
}

fun isOverseas(): Boolean {
    return BuildConfig.REGION != "cn"
}

/**
 * The header is rebuilt on every call, so it always carries the token the session holds at that
 * moment.
 */
fun getAuthorizationHeader(): String {
    return "Bearer ${UserSession.instance.getToken()}"
}

// Members that callers reach under other names
val instance get() = this
@get:JvmName("authorizationHeaderValue") val authorizationHeader: String get() = getAuthorizationHeader()
/**
 * Despite its name, this returns the whole header value including the "Bearer " prefix, not the
 * bare token.
 */
val userToken: String get() = getAuthorizationHeader()
/**
 * The property-reference delegate makes this read and write the same storage as simulated. The
 * JvmName avoids clashes with isSimulated() and setSimulated().
 */
@get:JvmName("isSimulatedValue") @set:JvmName("isSimulatedValue") var isSimulated: Boolean by ::simulated
fun isSimulated() = simulated
fun getSimulated() = simulated
fun setSimulated(value: Boolean) { simulated = value }
fun getProxyServer() = proxyServer
@get:JvmName("ossBaseUrlValue") val ossBaseUrl: String get() = getOssBaseUrl()
@get:JvmName("staticBaseUrlValue") val staticBaseUrl: String get() = getStaticBaseUrl()
/**
 * This base comes from ServerConfig at runtime, not from the STATIC_BASE_URL constant that the
 * page URLs above are built on.
 */
fun getStaticBaseUrl() = app.ServerConfig.staticUrl()
fun getServerName() = app.ServerConfig.instance.serverName
suspend fun fetchRewardCount() = fetchTrainingCompleteCount()
fun normalize(url: String) = url
/**
 * Accounts are email-only exactly when the build region is not "cn".
 */
fun isEmailOnly() = isOverseas()
fun isAllStageUnlocked() = false
}
