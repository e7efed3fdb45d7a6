/*
 * Links and unlinks third-party accounts through AccountLinkApi, passing the user token stored in
 * AppConfig. Each request subscribes on the io scheduler, delivers its result on the main thread
 * and is added to disposables, so onCleared cancels any request still running. Success runs the
 * caller's callback. Failure becomes a ResponseThrowable whose errorMessage is shown as a toast,
 * and only linkQQ also tells the caller through onError.
 */
package app.mine.viewmodel

import androidx.lifecycle.ViewModel
import app.android.ui.addTo
import app.android.ui.toast
import app.common2.AppConfig
import app.network.api.AccountLinkApi
import app.network.error.ExceptionHandler as NetExceptionHandle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.data.entity.QQLogin

class ThirdPartyBindViewModel(private val mineService: AccountLinkApi) : ViewModel() {

    private val disposables = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    fun linkQQ(qqLogin: QQLogin, onSuccess: () -> Unit, onError: () -> Unit) {
        mineService.linkQq(AppConfig.userToken, qqLogin)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                onSuccess()
            }, {
                notifyLinkError(onError, it)
            }).addTo(disposables)
    }

    fun unlinkQQ(onSuccess: () -> Unit) {
        mineService.unlinkQq(AppConfig.userToken)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                onSuccess()
            }, {
                showUnlinkError(it)
            }).addTo(disposables)
    }

    fun unlinkWechat(onScuccess: () -> Unit) {
        mineService.unlinkWechat(AppConfig.userToken)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                onScuccess()
            }, {
                showWechatUnlinkError(it)
            }).addTo(disposables)
    }

    /**
     * Exceptions go through toResponseThrowable, while other Throwables such as Errors are wrapped
     * directly with the fixed code 1000.
     */
    private fun notifyLinkError(onError: () -> Unit, e: Throwable) {
        val responseThrowable = if (e is Exception) {
            NetExceptionHandle.toResponseThrowable(e)
        } else {
            NetExceptionHandle.ResponseThrowable(e, 1000)
        }
        // An errorMessage of {"message":"already bound"} toasts "already bound". A plain
        // "timeout", which is not JSON, or JSON without a message key, throws here and falls back
        // to toasting the raw errorMessage.
        try {
            val jsonObject  = JSONObject(responseThrowable.errorMessage)
            jsonObject.getString("message").let {
                FocusApp.instance.toast(it)
            }
        } catch (e: Exception) {
            FocusApp.instance.toast(responseThrowable.errorMessage)
        }
        // This runs after the toast on both paths, so the caller learns of the failure whether or
        // not the message parsed.
        onError()
    }

    /**
     * Same conversion and toast as notifyLinkError, but the caller gets no failure callback.
     */
    private fun showUnlinkError(e: Throwable) {
        val responseThrowable = if (e is Exception) {
            NetExceptionHandle.toResponseThrowable(e)
        } else {
            NetExceptionHandle.ResponseThrowable(e, 1000)
        }
        try {
            val jsonObject  = JSONObject(responseThrowable.errorMessage)
            jsonObject.getString("message").let {
                FocusApp.instance.toast(it)
            }
        } catch (e: Exception) {
            FocusApp.instance.toast(responseThrowable.errorMessage)
        }
    }

    /**
     * Same handling as showUnlinkError, used for the WeChat unlink request.
     */
    private fun showWechatUnlinkError(e: Throwable) {
        val responseThrowable = if (e is Exception) {
            NetExceptionHandle.toResponseThrowable(e)
        } else {
            NetExceptionHandle.ResponseThrowable(e, 1000)
        }
        try {
            val jsonObject  = JSONObject(responseThrowable.errorMessage)
            jsonObject.getString("message").let {
                FocusApp.instance.toast(it)
            }
        } catch (e: Exception) {
            FocusApp.instance.toast(responseThrowable.errorMessage)
        }
    }
}
