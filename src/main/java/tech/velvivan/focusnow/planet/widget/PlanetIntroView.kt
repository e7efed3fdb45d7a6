/*
 * Shows a planet intro page that is scaled at construction to fit a 750x1334 design. On entry it
 * runs two coroutines in its MainScope: one preloads the planet repository off the main thread,
 * and the other fades in the tip at 1.7 s. At 3 s that second coroutine starts the slide animation
 * and arms a click that opens the onboarding activity and then runs the onEnterNext callback.
 * Three images bob up and down in the meantime. onLeave resets both animations, hides the tip and
 * cancels both coroutines, so that a later onEnter starts cleanly.
 */
package tech.velvivan.focusnow.planet.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.github.florent37.viewanimator.ViewAnimator
import kotlinx.android.synthetic.main.focus_planet_intro.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext
import app.android.ui.DensityUtils
import tech.velvivan.focusnow.R
import app.planet.mainland.setPreloaded
import app.domain.repository.PlanetRepository
import app.network.error.ExceptionHandler
import tech.velvivan.focusnow.planet.activity.FocusTrainPlanetOnboardingTwoActivity
import kotlin.math.roundToInt

class PlanetIntroView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IEntryView, CoroutineScope by MainScope() {

  private var action: () -> Unit = {}
  /**
   * Holds the timed reveal sequence that ends by arming the click.
   */
  private var job: Job? = null
  /**
   * Holds the repository preload.
   */
  private var launchJob: Job? = null

  private fun adaptPad() {
    val s = DensityUtils.getScreenWidth()
    val h = DensityUtils.getScreenHeight()
    val w = 750
    val h1 = 1334
    // scale the 750x1334 design up when the screen is shorter than its aspect ratio
    val fullHeight = s * h1 / w
    if (h < fullHeight) {
      val x = 1f * fullHeight / h
      // The pivot sits at the bottom edge, so the content grows upward and sideways from there.
      // For 1800 px, pivotX is 1800*750/1334 (1011 as an integer) divided by 2, which gives 505.5.
      fl.pivotY = h.toFloat()
      fl.pivotX = h * w / h1 / 2f
      fl.scaleX = x
      fl.scaleY = x
    }
    // The tip box is sized against a 375-wide reference. At 1080 px the ratio is 2.88, so the
    // width is 238*2.88, rounded to 685 px.
    val ratio = DensityUtils.getScreenWidth() / 375f
    tv_tip.layoutParams.width = (ratio * 238).roundToInt()
    tv_tip.minHeight = (ratio * 180).roundToInt()
    tv_tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * ratio)
    // The dimension is converted from pixels back to dp, then scaled by the same ratio as the
    // text.
    val lineSpaceExtra = resources.getDimension(R.dimen.planet_intro_text_line_spacing_extra) / resources.displayMetrics.density * ratio
    tv_tip.setLineSpacing(lineSpaceExtra, 1f)
    if (tv_tip.layoutParams is ViewGroup.MarginLayoutParams) {
      val lp = tv_tip.layoutParams as ViewGroup.MarginLayoutParams
      lp.bottomMargin = (ratio * 35).roundToInt()
      lp.marginStart = (ratio * 30).roundToInt()
    }
  }

  init {
    LayoutInflater.from(context).inflate(R.layout.focus_planet_intro, this)
    adaptPad()
  }

  /**
   * Moves the view vertically by offset pixels and back, repeating without end.
   */
  private fun animate(view: View, duration: Long, offset: Int) {
    val animation = TranslateAnimation(0f, 0f, 0f, offset.toFloat()).apply {
      this.duration = duration
      repeatCount = Animation.INFINITE
      repeatMode = Animation.REVERSE
    }
    view.startAnimation(animation)
  }

  override fun onEnter() {
    lt_element.playAnimation()
    //预加载数据
    launchJob = launch {
      val repository: PlanetRepository = GlobalContext.get().get()
      try {
        withContext(Dispatchers.Default) {
          //预加载
          repository.init()
          // Only reached when init returns normally, so a failed preload leaves the flag unset.
          setPreloaded(true)
        }
      } catch (t: Throwable) {
        timber.log.Timber.e(t)
        if (t is Exception) {
          ExceptionHandler.toResponseThrowable(t)
        } else {
          ExceptionHandler.ResponseThrowable(t, 1000)
        }
      }
    }
    job = launch {
      delay(1700)
      ViewAnimator.animate(tv_tip)
          .onStart { tv_tip.visibility = View.VISIBLE }
          .alpha(0f, 1f)
          .duration(300)
          .start()
      // Together with the 1700 ms delay, the slide and the click become active 3000 ms after
      // entry.
      delay(1300)
      lt_slide.playAnimation()
      setOnClickListener {
        context.startActivity(Intent(context, FocusTrainPlanetOnboardingTwoActivity::class.java))
        action()
      }
    }
    animate(iv_1, 1000, DensityUtils.dp2px(2f))
    animate(iv_2, 1500, DensityUtils.dp2px(3f))
    animate(iv_3, 1200, DensityUtils.dp2px(1.5f))
  }

  override fun onEnterNext(action: () -> Unit) {
    this.action = action
  }

  override fun onLeave() {
    lt_element.progress = 0f
    lt_element.pauseAnimation()
    lt_slide.progress = 0f
    lt_slide.pauseAnimation()
    tv_tip.isVisible = false
    job?.cancel()
    launchJob?.cancel()
  }

}
