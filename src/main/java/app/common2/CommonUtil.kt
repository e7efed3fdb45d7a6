/*
 * Shared helpers for the app's screens: text watching, throttled clicks, colours, letter spacing,
 * time and minute formatting, and preloading of training media. Preloading takes one of two
 * routes. A URL string is fetched through AppConfig's proxy unless the proxy already has it
 * cached. A TrainItem's resources go through loadCacheFileAsync, with file names built from
 * courseLabel. Both Completable paths end in subscribeCompletable, which only logs the outcome.
 */
package app.common2

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.ServerConfig
import app.media.player.ResponseDrainConverter
import app.media.player.loadCacheFileAsync
import app.domain.repository.TrainPlanRepository
import app.util.TimeFormatter
import app.android.ui.RxUtils
import app.context.AppUtils2 as AppUtils
import com.lzy.okgo.OkGo
import com.lzy.okrx2.adapter.SingleResponse
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Completable
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.koin.core.context.GlobalContext
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.ui.widget.ClearableEditText2 as ClearableEditText
import tech.velvivan.focusnow.extension.bind as bindToLifecycle
import tech.velvivan.focusnow.train.model.TrainItem
import tech.velvivan.focusnow.utility.SensorManagerHelper
import timber.log.Timber

@Volatile
var preloaded: Boolean = false

/**
 * Chosen once, when this file's top-level values are initialised. preloadResources uses it to find
 * where the local part of a cache URL starts.
 */
val courseLabel: String = if (AppConfig.isOverseas()) {
    "course"
} else {
    "courses"
}

/**
 * Built on first access, using the application context. Kotlin's default lazy is synchronized, so
 * only one instance is created.
 */
private val sensorHelperLazy by lazy {
    SensorManagerHelper(
        AppUtils.getApplication()
    )
}

val sensorHelper: SensorManagerHelper get() = sensorHelperLazy

/**
 * Only afterTextChanged forwards to action, and action gets no text. The other two callbacks are
 * deliberately empty.
 */
fun EditText.addAfterTextChangedListener(action: () -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            action.invoke()
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }
    })
}

/**
 * The Disposable is dropped, so the subscription cannot be cancelled from here. Success and error
 * are only logged.
 */
@SuppressLint("CheckResult")
fun subscribeCompletable(completable: Completable) {
    RxUtils.applySchedulers(completable)
        .subscribe(::logPreloadSuccess, ::logPreloadError)
}

private fun logPreloadSuccess() {
    Timber.d("preloaded")
}

private fun logPreloadError(e: Throwable) {
    Timber.e(e, "preload error")
}

fun Context.setPrimaryGreenBackground(vararg view: View) {
    val color = ContextCompat.getColor(this, R.color.colorPrimaryGreen)
    view.forEach {
        it.setBackgroundColor(color)
    }
}

/**
 * Reads from the application's resources, so no Activity is needed.
 */
fun getString(id: Int): String = AppUtils.getApplication().getString(id)

/**
 * Computed on each read. True only when training has not started and AppConfig's simulated flag is
 * set.
 */
val shouldShowGuide: Boolean
    get() {
        val trainPlanRepository: TrainPlanRepository = GlobalContext.get().get()
        return !trainPlanRepository.trainingStarted && AppConfig.getSimulated()
    }

/**
 * Null or empty text gets spacing 0; any other text gets 0.1.
 */
fun ClearableEditText.updateLetterSpacing(s: CharSequence?) {
    setTextLetterSpacing(
        if (s.isNullOrEmpty()) {
            0f
        } else {
            0.1f * 1f
        }
    )
}

/**
 * Divides by 60 and rounds. For example, 150 gives 2.5, which rounds to 3, and the R.string.min
 * text is appended.
 */
fun formatMinutes(minutes: Int) =
    (minutes / 60.0F).roundToInt().toString() + getString(R.string.min)

/**
 * Either branch ends in subscribeCompletable, so a cached URL still logs "preloaded". An uncached
 * one is requested through its proxy URL; the converter drains the body and only completion or
 * error is kept.
 */
fun String.preloadResource() {
    if (AppConfig.getProxyServer().isCached(this)) {
        subscribeCompletable(Completable.complete())
    } else {
        subscribeCompletable(
            OkGo.get<Any>(
                AppConfig.toProxyUrl(this)
            )
                .converter(ResponseDrainConverter())
                .adapt(SingleResponse<Any>())
                .flatMapCompletable { Completable.complete() }
        )
    }
}

suspend fun preloadResources(item: TrainItem) {
    // Files go under the external cache dir, or the internal cache dir when the external one is
    // null.
    val course = (AppUtils.getApplication().externalCacheDir ?: AppUtils.getApplication().cacheDir).path
    // Resource types 2, 3 and 5 are each taken from the first match. A type with no match gives
    // null and is skipped by the `?.run` below.
    val music =
        item.resources.firstOrNull { resource -> resource.type == 2 }?.url
    val voice =
        item.resources.firstOrNull { resource -> resource.type == 3 }?.url
    val backMusic =
        item.resources.firstOrNull { resource -> resource.type == 5 }?.url

    listOf(music, voice, backMusic).map {
        it?.run {
            AppConfig.normalize(this).let { normalized ->
                normalized.loadCacheFileAsync { cacheUrl ->
                    Timber.d("preloadName: $cacheUrl cacheUrl:$cacheUrl")
                    // Keeps what follows the courseLabel segment and its separator, with slashes
                    // turned into underscores. For example, with label "courses",
                    // ".../courses/a/b.mp3" becomes "a_b.mp3".
                    val fileName =
                        cacheUrl.substring(cacheUrl.indexOf(courseLabel) + courseLabel.length + 1,
                            cacheUrl.length)
                            .replace("/", "_")
                    File(course, fileName)
                }
            }
        }
    }

}

/**
 * Rounds to whole seconds before formatting. For example, 1499 ms becomes 1 s (1000 ms) and 1500
 * ms becomes 2 s (2000 ms).
 */
fun formatDuration(millis: Long): String {
    val totalSecond = (millis / 1000F).roundToLong()
    val millis = totalSecond * 1000
    return formatTime(millis)
}

/**
 * throttleFirst passes the first click, then drops further clicks for throttleMillis. The
 * subscription is bound to a lifecycle only when the view's context is a LifecycleOwner.
 */
fun View.setThrottledClick(throttleMillis: Long = 500, action: () -> Unit) {
    RxView.clicks(this)
        .throttleFirst(throttleMillis, TimeUnit.MILLISECONDS)
        .subscribe { action() }
        .let {
            (context as? LifecycleOwner)?.let { owner -> it.bindToLifecycle(owner) }
        }
}

fun formatTime(millis: Long): String =
    TimeFormatter.DATE_FORMAT_ElE.format(Date(millis)).also { posStr ->
        Timber.d("time $millis time str $posStr")
    }

/**
 * Maps the configured base URL to an environment tag. Any other base URL still gets "?env=" with
 * an empty value.
 */
fun String.appendEnvParam() =
    StringBuilder(this).append("?env=")
        .append(
            when (ServerConfig.baseUrl()) {
                "http://test01.service.example:8080" -> "test"
                "http://pre-release01.service.example:7001" -> "pre"
                "https://api.service.example/" -> "prod"
                else -> ""
            }
        ).toString().also {
            Timber.d("WebUrl:$it")
        }

// The action is accepted but never invoked.
fun ignoreAction(action: () -> Unit) {
}
