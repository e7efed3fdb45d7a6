/*
 * Shows an entry screen whose progress bar fills over 1.5 s while planet resources load, then
 * opens PlanetMainlandsActivity and runs a follow-up action. onEnterNext stores that action and
 * should come before onEnter. Two paths call checkEnter on the main thread: the load result and a
 * 1.5 s minimum-stay timer. Entry happens when the preloaded flag is set, or when the load has
 * succeeded and the timer has finished. onLeave cancels the coroutines and animations and resets
 * every flag, so the view can be entered again.
 */
package tech.velvivan.focusnow.planet.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import app.domain.repository.PlanetRepository
import app.network.error.ExceptionHandler
import app.planet.mainland.isPreloaded
import app.planet.mainland.setPreloaded
import app.android.ui.AndroidUtils
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.focus_energy_entry.view.*
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.koin.core.context.GlobalContext
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.planet.activity.PlanetMainlandsActivity
import timber.log.Timber

class EnergyEntryView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IEntryView, CoroutineScope {
  /**
   * Set only on the main thread, so checkEnter reads both flags without locking.
   */
  private var requestSuccess = false
  private var timerDone = false
  private var animator: Animator? = null
  /**
   * onLeave cancels only this scope's children, so the scope stays usable for the next onEnter.
   */
  private val coroutineScope = MainScope()
  override val coroutineContext: CoroutineContext
    get() = coroutineScope.coroutineContext
  //后续动作
  private var action: () -> Unit = {}
  private val compositeDisposable = CompositeDisposable()

  init {
    LayoutInflater.from(context).inflate(R.layout.focus_energy_entry, this)

    //动画布局完成后逻辑
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
      override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
      ) {
        // The listener removes itself, so sizing runs only once, on the first layout.
        view.removeOnLayoutChangeListener(this)
        Timber.d("lottie width ${view.width} height ${view.height}")
        // The target box keeps a 0.5622189 width-to-height ratio and covers the view. For a
        // 540x1200 view the ratio is 0.45, so the box is 675x1200.
        val dynamicWidth = 1f * view.width / view.height
        if (0.5622189f >= dynamicWidth) {
          initProgress((view.height * 0.5622189f).roundToInt(), view.height)
        } else {
          initProgress(view.width, (view.width / 0.5622189f).roundToInt())
        }
      }
    })
  }

  private fun checkEnter() {
    if (isPreloaded() || (requestSuccess && timerDone)) {
      Timber.d("${Thread.currentThread().name} preload result: ${isPreloaded()}")
      context.startActivity(Intent(context, PlanetMainlandsActivity::class.java))
      action()
    }
  }

  /**
   * The bar is placed as a fraction of the box, and half of the box's overflow past lottie is
   * subtracted. With rw=675 and lottie 540 wide: left = 202.5 - 135/2 (integer division, 67) =
   * 135.5, and width = (675*0.409).toInt() = 276.
   */
  private fun initProgress(rw: Int, rh: Int) {
    val lottieWidth = rw.toFloat()
    val lottieLeft = 0.3f * lottieWidth - (rw - lottie.width) / 2
    val lottieHeight = rh.toFloat()
    val lottieTop = 0.599f * lottieHeight - (rh - lottie.height) / 2
    energy_pb.apply {
      layoutParams.width = (lottieWidth * 0.409f).toInt()
      layoutParams.height = (lottieHeight * 0.02324f).toInt()
      translationX = lottieLeft
      translationY = lottieTop
    }
  }

  private fun preLoadPlanetRes() {
    val planetRepository = GlobalContext.get().get<PlanetRepository>()
    launch {
      try {
        // The repository init runs on IO, then the code resumes on the main thread before the flag
        // is set.
        withContext(Dispatchers.IO) { planetRepository.init() }
        requestSuccess = true
        checkEnter()
      } catch (t: Throwable) {
        // Rethrowing cancellation means a load cut off by onLeave shows no toast and skips
        // action().
        if (t is CancellationException) throw t
        Timber.e(t)
        val e = if (t is Exception) {
          ExceptionHandler.toResponseThrowable(t)
        } else {
          ExceptionHandler.ResponseThrowable(t, 1000)
        }
        // A message that fails to parse falls back to the default text, and action() below still runs.
        try {
          //如果有错误信息，toast一下
          AndroidUtils.showToast(context, JSONObject(e.errorMessage).getString("message") ?: context.getString(R.string.init_resource_failed))
        } catch (ignore: Exception) {
          AndroidUtils.showToast(context, context.getString(R.string.init_resource_failed))
        }
        // On failure the follow-up action runs without starting the activity.
        action()
      }
    }
  }

  override fun onEnter() {
    launch {
      // The lottie animation starts 500 ms after entering.
      delay(500)
      lottie.playAnimation()
    }

    if (!isPreloaded()) {
      //开始加载规划星球资源
      preLoadPlanetRes()
    }

    launch {
      delay(1500) //至少停留时间
      timerDone = true
      checkEnter()
    }

    // 启动动效
    animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 1500
      interpolator = LinearInterpolator()
      addUpdateListener {
        // The bar fills linearly from 0 to 1 over the same 1500 ms as the minimum stay.
        energy_pb.setProgress(it.animatedFraction)
      }
      start()
    }
  }

  override fun onEnterNext(action: () -> Unit) {
    this.action = action
  }

  override fun onLeave() {
    coroutineContext.cancelChildren()
    lottie.pauseAnimation()
    requestSuccess = false
    timerDone = false
    // Clearing the preloaded flag forces the next onEnter to load again.
    setPreloaded(false)
    compositeDisposable.clear()
    energy_pb.setProgress(0f)
    animator?.cancel()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Detaching runs the same cleanup as leaving, so no coroutine or animator outlives the window.
    onLeave()
  }
}
