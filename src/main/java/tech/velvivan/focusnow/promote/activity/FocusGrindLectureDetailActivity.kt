/*
 * Shows a lecture's web page in a WebView and a bottom button whose label and action depend on
 * whether the lecture is past or active. The intent supplies the lecture id and the past flag.
 * Video and share data come from the lecture lists that the repository already holds. A loading
 * dialog appears when each page load starts and is dismissed when it finishes or fails. onDestroy
 * releases the WebView, both dialogs and the disposables.
 */
package tech.velvivan.focusnow.promote.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.focus_activity_grind_lecture_detail_layout.*
import org.koin.android.ext.android.get
import app.android.ui.showToast
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import focus.app.AppConfig
import tech.velvivan.focusnow.data.entity.Lecture
import app.domain.repository.GrindLectureRepository
import tech.velvivan.focusnow.ui.dialog.FocusLoadingDialog
import app.di.UserSession

class FocusGrindLectureDetailActivity : BaseActivity() {

    companion object {
        const val TAG = "LectureDetail"
    }

    private val grindLectureRepository: GrindLectureRepository by lazy(LazyThreadSafetyMode.NONE) {
        get()
    }

    private val loadingDialog: FocusLoadingDialog by lazy {
        FocusLoadingDialog(this)
    }

    // Past lectures are searched first (only when showing a past lecture), then active ones
    private val lecture: Lecture? by lazy {
        (if (isPastLecture) {
            // The repository's lecture must already be loaded before this lazy value is first
            // read, or the !! throws; if neither list holds the id, the result is null.
            grindLectureRepository.lecture!!.past.find {
                it.id == lectureId
            }
        } else null)
            ?: grindLectureRepository.lecture!!.active.find {
                it.id == lectureId
            }
    }

    private val isPastLecture by lazy {
        // With no "isPast" extra the screen is treated as a past lecture.
        intent.getBooleanExtra("isPast", true)
    }

    private val videoUrl by lazy {
        lecture?.video
    }

    private val videoTitle by lazy {
        lecture?.title
    }


    private val compositeDisposable by lazy {
        CompositeDisposable()
    }
    private val lectureId by lazy {
        // A missing "id" extra gives -1, which is still placed in the page URL.
        intent.getIntExtra("id", -1)
    }

    /**
     * Built once on first use, so the token is read when onCreate loads the page; for id 7 the
     * query part is "seniorLesson.html?id=7&token=" followed by the session token.
     */
    private val url by lazy {
        "${AppConfig.getStaticBaseUrl()}seniorLesson.html?" +
                "id=$lectureId&token=${UserSession.token}"
    }

    /**
     * Created on the first share click and then reused; onDestroy dismisses it if it exists.
     */
    private var shareDialog: Dialog? = null

    fun initViews() {

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_grind_lecture_detail_layout)
        nav_bar.replaceLeftButton(R.drawable.focus_ic_back) {
            onBackClick(it)
        }
        nav_bar.setCenterVisibility(View.VISIBLE)
        nav_bar.setCenterContentWithColor(
            getString(R.string.study_share_session),
            ContextCompat.getColor(this, R.color.focusTextColor1)
        )
        // Past lectures get a button that opens the review video; active ones get a button that
        // opens the share dialog.
        btn_add.run {
            if (isPastLecture) {
                text = context.getString(R.string.watch_review)
                setOnClickListener {
                    onWatchReviewClick(this, it)
                }
            } else {
                text = context.getString(R.string.listener_share)
                setOnClickListener { onShareClick(it) }
            }
        }
        web_view.settings.javaScriptEnabled = true
        web_view.loadUrl(url)
        web_view.webViewClient = object : WebViewClient() {
            // Each finished page load closes the dialog that onPageStarted opened.
            override fun onPageFinished(view: WebView, url: String) {
                loadingDialog.dismiss()
            }

            override fun onPageStarted(view: WebView?, s: String?, bitmap: Bitmap?) {
                super.onPageStarted(view, s, bitmap)
                loadingDialog.show()
            }

            // Dismissing on error keeps the loading dialog from staying on screen when a load
            // fails and onPageFinished does not close it.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                loadingDialog.dismiss()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed first, then any open dialogs are closed so they do not outlive
        // the activity.
        web_view.destroy()
        shareDialog?.dismiss()
        loadingDialog.dismiss()
        compositeDisposable.clear()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onWatchReviewClick(button: Button, view: View) {
        val url = videoUrl
        // A null or blank video URL, including when no lecture matched the id, shows a toast
        // instead of opening the player.
        if (url.isNullOrBlank()) {
            showToast(
                button.context.getString(R.string.cannot_open_video)
            )
        } else {
            // The player receives the extras "title" and "url"; the title can be null when the
            // lecture has none.
            Intent(this, DefaultVideoActivity::class.java).apply {
                putExtras(
                    bundleOf(
                        "title" to videoTitle,
                        "url" to url
                    )
                )
            }.run { startActivity(this) }
        }

    }

    private fun onShareClick(view: View) {
        // The dialog is built once; Glide loads the lecture's share picture, or an empty string
        // when there is none, into the dialog's image view.
        if (shareDialog == null) {
            shareDialog = Dialog(this, R.style.DialogTheme).apply {
                setContentView(R.layout.focus_grind_lecture_share_dialog_layout)
                setCancelable(true)
                Glide.with(this@FocusGrindLectureDetailActivity)
                    .load(lecture?.sharePic ?: "")
                    .into(
                        findViewById<ImageView>(R.id.iv)
                    )
                findViewById<QMUIRoundButton>(R.id.btn_go).setOnClickListener {
                    onGoClick(it)
                }
            }
        }
        // Not null here, because the branch above assigns it when it was missing.
        shareDialog!!.show()
    }

    private fun onGoClick(view: View) {

    }
}
