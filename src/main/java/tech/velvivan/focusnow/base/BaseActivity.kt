package tech.velvivan.focusnow.base

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: the hooks a screen overrides once its views exist, and one
 * loading dialog shared by the screen and its fragments.
 */
abstract class BaseActivity : AppCompatActivity() {

    private var progressDialog: ProgressDialog? = null

    /** Runs once the screen's onCreate has finished. */
    open fun onPostCreate() {}

    open fun initData() {}

    open fun onInitData() {}

    open fun onViewReady() {}

    /** Whether the screen draws under a translucent status bar. */
    open fun translucent(): Boolean = true

    /** Whether the status bar uses dark icons. */
    open fun statusLightMode(): Boolean = true

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        onPostCreate()
        initData()
        onInitData()
        onViewReady()
    }

    fun showProgressDialog(busy: Boolean, onCancelListener: DialogInterface.OnCancelListener? = null) {
        if (!busy) return dismissLoading()
        if (isFinishing) return
        val dialog = progressDialog ?: ProgressDialog(this).also { progressDialog = it }
        dialog.setCancelable(onCancelListener != null)
        dialog.setOnCancelListener(onCancelListener)
        dialog.show()
    }

    fun showLoading() = showProgressDialog(true)

    fun dismissLoading() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun hideLoading() = dismissLoading()

    fun showInitProgress() = showLoading()

    fun dismissProgress() = dismissLoading()

    /** The dialog this screen shows now (besides the loading one); a new one takes its place. */
    private var currentDialog: Dialog? = null

    /** Every dialog shown through showDialog that has not been hidden yet. */
    private val shownDialogs = mutableSetOf<Dialog>()

    fun showDialog(dialog: Dialog, cancelable: Boolean) {
        if (isFinishing) return
        currentDialog = dialog
        shownDialogs.add(dialog)
        dialog.setCancelable(cancelable)
        dialog.show()
    }

    @JvmName("showThisDialog")
    fun Dialog.showDialog(cancelable: Boolean) = showDialog(this, cancelable)

    /** Closes the dialog shown now, then shows this one. */
    fun Dialog.showNewDialog(cancelable: Boolean) {
        hideDialog()
        showDialog(this, cancelable)
    }

    fun hideDialog() {
        currentDialog?.dismiss()
        currentDialog?.let { shownDialogs.remove(it) }
        currentDialog = null
    }

    fun dismissDialog() = hideDialog()

    fun showLoadingDialog() = showLoading()

    fun dismissLoadingDialog() = dismissLoading()

    fun setActivityBusy(busy: Boolean) = showProgressDialog(busy)

    /** Ends a busy state: the loading dialog goes away. */
    fun resetActivity() = dismissLoading()

    override fun onDestroy() {
        hideDialog()
        shownDialogs.forEach { it.dismiss() }
        shownDialogs.clear()
        dismissLoading()
        super.onDestroy()
    }
}
