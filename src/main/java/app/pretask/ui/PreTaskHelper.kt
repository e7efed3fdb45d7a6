/*
 * Decides where a pre-task flow goes next from the headband state. Before opening the next screen,
 * it fetches a guide or tutorial video through the caching proxy behind a loading dialog.
 * startTask stores the task in the shared pendingCallback. It then either runs the task at once or
 * sends the user to the duration, bridge, wearing or electrode screen. loadResource wraps
 * fetchResource: it shows the dialog, starts the next screen on success and shows a toast on
 * failure. The showTip helpers show or hide the tip text on PreTaskActivity.
 */
package app.pretask.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.android.ui.RxUtils
import app.android.ui.showToast
import app.common2.AppConfig
import app.headband.HeadbandManager
import app.headband.isContacted
import app.headband.isWearing
import app.media.player.ResponseDrainConverter
import app.media.player.dismissSafely
import com.lzy.okgo.OkGo
import com.lzy.okrx2.adapter.SingleResponse
import io.reactivex.Completable
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.pretask.PreTaskActivity
import tech.velvivan.focusnow.core.pretask.WearingHeadbandActivity
import tech.velvivan.focusnow.core.pretask.WipeElectrodeActivity
import tech.velvivan.focusnow.train.activity.PreTaskDurationActivity
import tech.velvivan.focusnow.train.meditation.TrainBridgeTempActivity
import tech.velvivan.focusnow.ui.dialog.FocusLoadingDialog

internal inline fun Context.onContextReady(crossinline t: () -> Unit) {
    // Runs at once, unless the context is an activity that is already going away.
    if (this is Activity && (isFinishing || isDestroyed)) return
    t()
}

/**
 * The callback runs first, even when the receiver is null. The task t runs with the context as its
 * receiver. Outside the feature-disabled path, only an AppCompatActivity goes further, so any
 * other context only gets the callback.
 */
fun Context?.startTask(
    finish: Boolean = true,
    t: Context.() -> Unit,
    callback: (() -> Unit)? = null
) {
    callback?.invoke()

    this?.let { context ->

        if (AppConfig.isFeatureDisabled()) {
            t.invoke(context)
            if (context is Activity && finish) {
                context.finish()
            }
            return
        }

        // the headband checks run only inside an activity's lifecycle scope
        if (context is AppCompatActivity) {
            context.lifecycleScope.launch {
                // This is set before the branch, so on every path the task stays in the global
                // pendingCallback, including the path that runs it directly. Each later startTask
                // call replaces it.
                pendingCallback = javaClass.name to t
                when {
                    HeadbandManager.isContacted -> {
                        // nothing to fetch: run the pending task right away
                        if (PreTaskDurationActivity.getVideoUrl().isBlank()) {
                            // This runs the value just stored, which is the same t, with the
                            // activity as its receiver.
                            pendingCallback?.second?.invoke(context)
                            if (finish) context.finish()
                            return@launch
                        }

                        // Only a current item of type 1 opens the bridge screen with play set to
                        // true. When there is no current item, the result is false.
                        val enableTempPlay = PreTaskActivity.getCurrentTrainItem()?.let {
                            it.type == 1
                        } ?: false

                        if (enableTempPlay) {
                            val intent = Intent(context, TrainBridgeTempActivity::class.java)
                            intent.putExtras(bundleOf("play" to true))
                            context.startActivity(intent)
                            if (finish) context.finish()
                            return@launch
                        }

                        // the guide video is fetched first; its screen runs the pending task
                        context.loadResource(
                            url = PreTaskDurationActivity.getVideoUrl(),
                            finish = finish
                        ) {
                            context.startActivity(Intent(context, PreTaskDurationActivity::class.java))
                        }
                    }
                    // Contact is checked first. Not wearing leads to the wearing tutorial, and
                    // wearing without contact leads to the electrode tutorial.
                    !HeadbandManager.isWearing -> {
                        context.loadResource(WearingHeadbandActivity.loadTutorialKey(), finish) {
                            context.startActivity(Intent(context, WearingHeadbandActivity::class.java))
                        }
                    }
                    else -> {
                        context.loadResource(WipeElectrodeActivity.loadTutorialKey(), finish) {
                            context.startActivity(Intent(context, WipeElectrodeActivity::class.java))
                        }
                    }
                }
            }
        }
    }
}

/**
 * This is global and can be changed from anywhere. Nothing in this code clears it.
 */
var pendingCallback: Pair<String, Context.() -> Unit>? = null

/**
 * A URL the proxy has already cached completes at once with no request. Otherwise the proxied URL
 * is fetched and its body drained. Success maps to plain completion, and any request error reaches
 * the subscriber's error branch.
 */
private fun String.fetchResource(): Completable =
    if (AppConfig.proxyServer.isCached(this)) {
        Completable.complete()
    } else {
        OkGo.get<Any>(AppConfig.toProxyUrl(this))
            .converter(ResponseDrainConverter())
            .adapt(SingleResponse<Any>())
            .flatMapCompletable {
                Completable.complete()
            }
    }

@SuppressLint("CheckResult")
fun Context.loadResource(
    url: String,
    finish: Boolean = true,
    action: () -> Unit
) {
    // The dialog is shown before the subscription starts, and both the success and error branches
    // dismiss it.
    val dialog = FocusLoadingDialog(this).apply { show() }
    // The subscription is not kept, which is why the CheckResult lint is suppressed.
    RxUtils.applySchedulers(url.fetchResource())
        .subscribe(
            {
                dialog.dismissSafely()
                action.invoke()
                // the calling activity goes once the next screen has started, when asked to
                val isActivity = this@loadResource is Activity
                if (finish && isActivity) (this@loadResource as Activity).finish()
            },
            {
                dialog.dismissSafely()
                // On failure, action does not run and the activity is not finished, so the user
                // stays on the current screen.
                showToast(getString(R.string.fetch_resource_failed))
            }
        )
}

/**
 * Resolves the string resource and passes the text to showTip, so the same show or hide rules
 * apply.
 */
fun PreTaskActivity.showTipById(@StringRes id: Int) = showTip(getString(id))

/**
 * A non-empty string shows tv_tip. For example, showTip("") hides the view and clears it to "",
 * while the same non-empty text twice leaves the text untouched.
 */
fun PreTaskActivity.showTip(str: String) {
    findViewById<AppCompatTextView>(R.id.tv_tip).apply {
        if (str.isNotEmpty()) {
            visibility = View.VISIBLE
            // The text is assigned only when it differs, which skips a redundant update of the
            // view.
            if (text != str) {
                text = str
            }
        } else {
            visibility = View.GONE
            text = str
        }
    }
}
