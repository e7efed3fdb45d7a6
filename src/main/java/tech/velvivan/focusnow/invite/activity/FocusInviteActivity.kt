/*
 * Lets the user enter an invite code, creates an active event from it through the injected
 * repository, and swaps the input group for a success view when that call returns. Tapping the
 * confirm text runs verifyInviteCode, which stops on empty input, offers a retry dialog when
 * offline, and otherwise launches a coroutine tied to the activity lifecycle. On success it posts
 * ActiveEventCreatedEvent on the default EventBus, hides the keyboard and inflates the success
 * stub once, caching it in successView. Failures other than cancellation go to ErrorHandler and
 * then show an error dialog.
 */
package tech.velvivan.focusnow.invite.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import app.android.ui.AndroidUtils
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.ui.widget.ClearableEditText2 as ClearableEditText
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.domain.model.event.ActiveEventCreatedEvent
import app.domain.repository.ActiveEventRepository
import app.media.player.buryPoint
import app.media.player.ErrorHandler
import app.reward.dialog.ExperienceDialog
import app.util.NetworkUtils

class FocusInviteActivity : BaseActivity() {

    /**
     * Koin resolves this lazily, on first access inside the coroutine.
     */
    private val activeEventRepository: ActiveEventRepository by inject()

    /**
     * Stays null until the first successful bind; a ViewStub can be inflated only once, so the
     * inflated view is kept here for reuse.
     */
    private var successView: View? = null

    fun o0() {
        // ignore
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)

        // Input is capped at 12 characters.
        findViewById<ClearableEditText>(R.id.et_verify_code).setMaxLength(12)
        findViewById<TextView>(R.id.tv_confirm_code).setOnClickListener {
            verifyInviteCode()
        }
        findViewById<FocusNavigationBar>(R.id.invite_nav_bar).setLeftButtonOnClickListener {
            finish()
        }
    }

    private fun verifyInviteCode() {
        val code = findViewById<ClearableEditText>(R.id.et_verify_code).getText()

        // Empty input returns silently, with no message and no request.
        if (code.isEmpty()) {
            return
        }

        if (NetworkUtils.isNetworkAvailable(this).not()) {
            val dialog = ExperienceDialog(
                getString(R.string.focus_experience_common_dialog1),
                getString(R.string.retry),
                this
            )

            // Retry re-reads the field and re-runs the whole check, so if the device is still
            // offline a new dialog appears.
            dialog.setConfirmAction {
                dialog.dismiss()
                verifyInviteCode()
            }
            dialog.show()
            return
        }

        // lifecycleScope cancels the pending request if the activity is destroyed.
        lifecycleScope.launch {
            try {
                activeEventRepository.createActiveEvent(code)
                EventBus.getDefault().post(ActiveEventCreatedEvent())
                AndroidUtils.hideKeyboard(this@FocusInviteActivity)
                findViewById<Group>(R.id.group_experience).visibility = View.GONE

                // 绑定邀请码成功后显示成功视图
                if (successView == null) {
                    // After inflating, the stub leaves the hierarchy, so looking up vs_suc again
                    // would find nothing; the null check prevents that second lookup.
                    successView = findViewById<ViewStub>(R.id.vs_suc).inflate()
                }

                successView?.apply {
                    // getString resolves on the activity, with the entered code filled into the
                    // format string.
                    findViewById<TextView>(R.id.tv_invite_code).text =
                        getString(R.string.focus_experience_bind_code, code)
                    findViewById<TextView>(R.id.tv_start_experience).setOnClickListener {
                        buryPoint("setting-StartConversion")
                        // Starts the next screen on each tap and leaves this activity on the back
                        // stack.
                        context.startActivity(Intent(context, FocusExperienceFindTreasureActivity::class.java))
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so leaving the screen mid-request ends the coroutine
                // instead of showing the error dialog.
                throw e
            } catch (e: Exception) {
                ErrorHandler.handleError(e)

                ExperienceDialog(
                    getString(R.string.focus_experience_common_dialog2),
                    getString(R.string.dialog_message_24),
                    this@FocusInviteActivity
                ).show()
            }
        }
    }
}
