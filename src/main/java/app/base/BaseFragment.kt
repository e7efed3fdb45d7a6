/*
 * Base fragment that inflates the layout id each subclass supplies. It passes loading and busy
 * calls to a host BaseActivity, ties page tracking to resume and pause, and sends back presses to
 * onBackPressed through a callback tied to the view's lifetime. Tracking and back handling stay
 * off unless subclasses override the open getters.
 */
package app.base

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.umeng.analytics.MobclickAgent
import tech.velvivan.focusnow.base.BaseActivity

abstract class BaseFragment : Fragment(){
  private val pageName = ""
  private var pageTracked = false
  private var backPressEnabled = false

  /**
   * A null activity makes this a no-op, but a host that is not a BaseActivity makes the cast throw
   * ClassCastException.
   */
  fun showLoading(){
    (activity as BaseActivity?)?.showLoading()
  }

  fun dismissLoading(){
    (activity as BaseActivity?)?.dismissLoading()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Closing any loading indicator here keeps it from outliving this fragment's view.
    dismissLoading()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // attachToRoot is false because the fragment manager adds the returned view itself.
    return inflater.inflate(getLayoutId(), container, false)
  }

  abstract fun getLayoutId(): Int

  open fun onFirstLaunch() {}

  open fun onBackPressed() {}

  fun resetActivity() {
    (activity as BaseActivity?)?.resetActivity()
  }

  fun setActivityBusy(busy: Boolean) {
    (activity as BaseActivity?)?.setActivityBusy(busy)
  }

  fun showProgressDialog(busy: Boolean, onCancelListener: DialogInterface.OnCancelListener) {
    (activity as BaseActivity?)?.showProgressDialog(busy, onCancelListener)
  }


  override fun onPause() {
    super.onPause()
    // Uses the same checks as onResume, so every page start is paired with an end.
    if (isPageTracked() && !getPageName().isBlank()) {
      MobclickAgent.onPageEnd(getPageName())
    }
  }

  override fun onResume() {
    super.onResume()
    if (isPageTracked() && !getPageName().isBlank()) {
      MobclickAgent.onPageStart(getPageName())
    }
  }

  open fun isBackPressEnabled() = backPressEnabled
  open fun isPageTracked() = pageTracked
  open fun getPageName() = pageName

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val onBackPressedCallback = object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        onBackPressed()
      }
    }
    // The callback starts enabled and is then set from isBackPressEnabled, which is false by
    // default. Registering it with viewLifecycleOwner removes it when the view is destroyed.
    onBackPressedCallback.isEnabled = isBackPressEnabled()
    requireActivity()
      .onBackPressedDispatcher
      .addCallback(viewLifecycleOwner, onBackPressedCallback)
  }
}
