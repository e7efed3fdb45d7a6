/*
 * Shows a mail animation page that plays its first animation on entry and, after 3000 ms, starts
 * the slide animation and arms a click handler. The click stores a flag in per-user preferences,
 * opens the intro activity and then runs the callback given to onEnterNext. onLeave rewinds both
 * animations so that the next onEnter starts them from the start.
 */
package tech.velvivan.focusnow.planet.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.edit
import kotlinx.android.synthetic.main.focus_planet_mail.view.*
import app.context.NamedPreferences
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.planet.activity.FocusPlanetIntroActivity
import app.di.UserSession

class MailEntryView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IEntryView {

  private var action: () -> Unit = {}
  private val sp by lazy {
    // Resolved once, on the first click, and keyed by the current user id, with "default" used
    // when the id is empty.
    return@lazy NamedPreferences.of(UserSession.instance.getUserId().ifEmpty { "default" })
  }

  init {
    LayoutInflater.from(context).inflate(R.layout.focus_planet_mail, this)
  }

  override fun onEnter() {
    lt_mail.playAnimation()
    // The click listener is only attached once this delayed block runs, so taps in the first 3
    // seconds do nothing here.
    postDelayed({
      lt_slide.playAnimation()
      setOnClickListener {
        //save flag
        sp.edit {
          putInt("entry5", 1)
        }
        context.startActivity(
          Intent(
            context,
            FocusPlanetIntroActivity::class.java
          )
        )
        // Runs after the activity start, and is a no-op until onEnterNext supplies a callback.
        action()
      }
    }, 3000)
  }

  override fun onEnterNext(action: () -> Unit) {
    this.action = action
  }

  override fun onLeave() {
    lt_mail.progress = 0f

    lt_slide.setMinFrame(0)
    lt_slide.progress = 0f
    lt_slide.pauseAnimation()
  }
}
