/*
 * Shows the description page for the current training item inside FocusTrainCourseActivity and
 * launches that training when the start button is pressed. The item is read lazily from the
 * injected repository, and its type (1, 2 or 3) decides the child fragment, the button label, the
 * nav bar styling and what play() launches. onViewCreated wires the button and child fragment,
 * each onResume may schedule a battery-optimization snackbar and restyles the nav bar, and
 * onDestroy disposes those timers and stops the loading animation. Launching passes a per-type
 * forward lambda to startTask, and type 1 first preloads resources in lifecycleScope while a
 * progress animation runs.
 */
package tech.velvivan.focusnow.train.meditation

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import app.android.ui.AndroidUtils
import app.android.ui.addTo
import app.common2.AppConfig
import app.common2.preloadResources
import app.log.LogUtil
import app.pretask.ui.startTask
import app.reward.analytics.trackAction
import app.util.DeviceUtil
import train.session.toLevel
import train.type.TrainTypeAttentionFragment
import train.type.TrainTypeMeditationFragment
import train.type.TrainTypeNeuralFragment
import tech.velvivan.focusnow.R
import app.base.BaseFragment
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.train.game.challenge.AlternatingGameActivity
import tech.velvivan.focusnow.train.game.challenge.DividedGameActivity
import tech.velvivan.focusnow.train.game.challenge.ObservingGameActivity
import tech.velvivan.focusnow.train.game.challenge.SelectiveGameActivity
import tech.velvivan.focusnow.train.game.challenge.SustainGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.diggold.DigGoldGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.new_race.NewRacingCarActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.race.RacingGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.rocket.RocketGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.tree.GrowthOfTreeGameActivity
import tech.velvivan.focusnow.train.model.TrainItem
import java.util.concurrent.TimeUnit

class DesFragment : BaseFragment() {

    /**
     * The cast runs on first use, so this must not be touched before the fragment is attached, and
     * `as` throws if the host is another activity class.
     */
    private val hostActivity: FocusTrainCourseActivity by lazy {
        activity as FocusTrainCourseActivity
    }

    /**
     * Set by initView only for types 1 to 3. For any other type it stays null and no child
     * fragment is added.
     */
    private var supportFragment: BaseFragment? = null

    /**
     * Holds the animator most recently started by showProgressLoading so that
     * dismissProgressLoading can stop it.
     */
    private var loadingAnim: ValueAnimator? = null

    /**
     * Disposed in onDestroy, which cancels any snackbar timer still pending.
     */
    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    private val trainPlanRepository: TrainPlanRepository by inject()

    /**
     * Read once, on first access. Later changes to the repository's current item are not seen by
     * this fragment instance, and a null item makes every type check fall through.
     */
    private val item: TrainItem? by lazy {
        trainPlanRepository.currentTrainItem
    }

    /**
     * Built from requireView() on first use, so it must first be touched while the view exists. It
     * uses indefinite length because the timer chain in onResume dismisses it.
     */
    private val snackBar: Snackbar by lazy {
        Snackbar.make(requireView(), resources.getText(R.string.focus_battery_ignore), Snackbar.LENGTH_INDEFINITE)
                .setAction(resources.getText(R.string.focus_ignore)) {
                    with(DeviceUtil) { hostActivity.requestIgnoreBatteryOptimizations() }
                }
    }

    /**
     * Replaces the child's arguments with the item's level and an IS_FROM_TRAIN flag that is true
     * while training has not yet started. initView calls this before committing the transaction.
     */
    private fun bindData(fragment: BaseFragment) {
        fragment.arguments = Bundle().apply {
            putSerializable(TRAIN_LEVEL_KEY, item?.toLevel())
            putBoolean(IS_FROM_TRAIN_KEY, !trainPlanRepository.trainingStarted)
        }
    }

    override fun getLayoutId(): Int = R.layout.focus_fragment_des

    /**
     * The view may already be gone here. In that case dismissProgressLoading only cancels the
     * animator.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()

        dismissProgressLoading()
    }

    override fun onResume() {
        super.onResume()

        // The battery-optimization check is only made from Android M onward. The snackbar shows
        // 1000 ms after resume and is dismissed 5000 ms later, so it is visible for about 6 s.
        // Every resume adds another chain to the same disposable, and these are cleared only in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!with(DeviceUtil) { hostActivity.isIgnoringBatteryOptimizations2() }) {
                Observable.timer(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .doOnNext {
                            snackBar.show()
                        }
                        .delay(5000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribe({
                            snackBar.dismiss()
                        }, {
                            // the page's view is gone, so there is nothing to show it on
                            LogUtil.e("battery tip: $it")
                        })
                        .addTo(compositeDisposable)
            }
        }

        // Runs on every resume, so the nav bar is restyled each time the page returns.
        setupNav()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtil.d("DesFragment, onViewCreated")
        initGuideStatePanel()
        initView()
    }

    private fun dismissProgressLoading() {
        val pbLoading = view?.findViewById<ProgressBar>(R.id.pbLoading)
        pbLoading?.visibility = View.GONE
        // Listeners are removed before cancel, so no further update can write progress after the
        // bar is hidden.
        loadingAnim?.removeAllUpdateListeners()
        loadingAnim?.cancel()
    }

    private fun initView() {
        LogUtil.d("item?.type = ${item?.type}")

        // Type 1 shows the headband status view and types 2 and 3 hide it. Any other value leaves
        // it as the layout set it and creates no child fragment.
        when (item?.type) {
            1 -> {
                requireView().findViewById<View>(R.id.headband_status).visibility = View.VISIBLE
                supportFragment = TrainTypeMeditationFragment()
            }
            2 -> {
                // 训练中 去掉头环链接状态
                requireView().findViewById<View>(R.id.headband_status).visibility = View.GONE
                supportFragment = TrainTypeNeuralFragment()
            }
            3 -> {
                // 训练中 去掉头环链接状态
                requireView().findViewById<View>(R.id.headband_status).visibility = View.GONE
                supportFragment = TrainTypeAttentionFragment()
            }
        }
        // The arguments are bound before the transaction commits the fragment.
        supportFragment?.let { bindData(it) }
        supportFragment?.let {
            childFragmentManager.beginTransaction()
                    .replace(R.id.fl_train_container, it)
                    .commit()
        }
        // The rounded background is applied whatever the type, even when no child fragment was
        // added.
        requireView().findViewById<FrameLayout>(R.id.fl_train_container)
                .setBackgroundResource(R.drawable.bg_rounded_corner_top_white_15dp_radius_md)
    }

    private fun initGuideStatePanel() {
        requireView().findViewById<TextView>(R.id.btn_start_train_meditation).setOnClickListener {
            play()
        }

        // 海外版本需要修改为对应的名称
        if (AppConfig.isOverseas()) {
            // Only overseas builds relabel the button, and only for type 1 items.
            if (item?.type == 1) {
                requireView().findViewById<TextView>(R.id.btn_start_train_meditation).text =
                    getString(R.string.begin_relax)
            }
        }
    }

    /**
     * Builds a forward lambda for the item's type and hands it to startTask. In types 2 and 3,
     * localIndex is matched by substring in the order written and the first match wins. For
     * example, "car-2-02" reaches NewRacingCarActivity only because it is tested before "car",
     * while "car-1" reaches RacingGameActivity. The `!!` throws if localIndex is null.
     */
    private fun play() {
        // An unknown type shows a toast here, before any tracking or launch happens.
        val forward: (Context) -> Unit = when (item?.type) {
            // Ignores ctx and relaunches FocusTrainCourseActivity from the host activity with a
            // "play" extra set to true.
            1 -> { ctx ->
                context?.trackAction("fn2.5_train_brainRelax_start")
                val ac = hostActivity
                ac.startActivity(Intent(ac, FocusTrainCourseActivity::class.java).apply {
                    putExtras(bundleOf("play" to true))
                })
            }
            2 -> { ctx ->
                val cr = item?.localIndex!!
                val consumed = when {
                    cr.contains("rocket") -> {
                        ctx.startActivity(Intent(ctx, RocketGameActivity::class.java))
                        true
                    }
                    cr.contains("car-2-02") -> {
                        ctx.startActivity(Intent(ctx, NewRacingCarActivity::class.java))
                        true
                    }
                    cr.contains("car") -> {
                        ctx.startActivity(Intent(ctx, RacingGameActivity::class.java))
                        true
                    }
                    cr.contains("tree") -> {
                        ctx.startActivity(Intent(ctx, GrowthOfTreeGameActivity::class.java))
                        true
                    }
                    cr.contains("quarts") -> {
                        ctx.startActivity(Intent(ctx, DigGoldGameActivity::class.java))
                        true
                    }
                    else -> {
                        context?.let {
                            AndroidUtils.showToast(it, getString(R.string.unknow_course))
                        }
                        false
                    }
                }

                // The start is tracked only when a game activity was actually launched. An
                // unmatched localIndex shows a toast and is not tracked.
                if (consumed) {
                    context?.trackAction("fn2.5_train_nerve_start")
                }
            }
            3 -> { ctx ->
                val cr = item?.localIndex!!
                val consumed = when {
                    cr.contains("selective") -> {
                        ctx.startActivity(Intent(ctx, SelectiveGameActivity::class.java))
                        true
                    }
                    cr.contains("observational") -> {
                        ctx.startActivity(Intent(ctx, ObservingGameActivity::class.java))
                        true
                    }
                    cr.contains("conversion") -> {
                        ctx.startActivity(Intent(ctx, AlternatingGameActivity::class.java))
                        true
                    }
                    cr.contains("continuous") -> {
                        ctx.startActivity(Intent(ctx, SustainGameActivity::class.java))
                        true
                    }
                    cr.contains("distributive") -> {
                        ctx.startActivity(Intent(ctx, DividedGameActivity::class.java))
                        true
                    }
                    else -> {
                        context?.let {
                            AndroidUtils.showToast(it, getString(R.string.unknow_course))
                        }
                        false
                    }
                }

                // As with type 2, tracking happens only after a successful match.
                if (consumed) {
                    context?.trackAction("fn2.5_train_dimension_start")
                }
            }
            else -> {
                context?.let {
                    AndroidUtils.showToast(it, getString(R.string.unknow_course))
                }
                return
            }
        }

        // If the fragment is detached, activity is null and nothing is launched.
        activity?.also { ac ->
            if (item?.type == 1) {
                // Only type 1 preloads: the button is disabled and relabelled, resources load, and
                // only then does the task start. A failure shows a toast instead of starting and
                // gives the button back, and the progress bar is hidden either way.
                lifecycleScope.launch {
                    // The current label is captured before relabelling so that the catch block can
                    // restore it.
                    val startLabel = requireView().findViewById<TextView>(R.id.btn_start_train_meditation).text
                    try {
                        requireView().findViewById<TextView>(R.id.btn_start_train_meditation).isEnabled = false
                        requireView().findViewById<TextView>(R.id.btn_start_train_meditation).text =
                            getString(R.string.train_preload)

                        showProgressLoading()
                        // Suspends until preloading finishes. Any thrown error skips startTask and
                        // goes to the catch block.
                        preparePlayingResources()
                        context?.startTask(t = forward) {}
                    } catch (e: Throwable) {
                        LogUtil.e("loadError: $e")
                        context?.let {
                            AndroidUtils.showToast(it, getString(R.string.load_resource_failed))
                        }
                        // the button takes its label back, so the user can try again
                        view?.findViewById<TextView>(R.id.btn_start_train_meditation)?.apply {
                            isEnabled = true
                            text = startLabel
                        }
                    } finally {
                        // Runs on both success and failure. On success the button stays disabled
                        // and keeps the preload label.
                        dismissProgressLoading()
                    }
                }
            } else {
                // For types 2 and 3 nothing is preloaded. The block passed to startTask shows the
                // progress bar.
                context?.startTask(t = forward) {
                    showProgressLoading()
                }
            }
        }
    }

    /**
     * Does nothing when there is no current item.
     */
    private suspend fun preparePlayingResources() {
        item?.let { preloadResources(it) }
    }

    private fun setupNav() {
        val actBar = hostActivity
        val navBar = actBar.findViewById<FocusNavigationBar>(R.id.nav_bar)
        navBar.setCenterVisibility(View.INVISIBLE)
        navBar.setLeftButtonOnClickListener(View.OnClickListener {
            hostActivity.finish()
        })

        // Replaces the left button with a back-home icon whose action opens MainActivity from the
        // nav bar's context.
        navBar.replaceLeftButton(R.drawable.ic_back_home_black) {
            navBar.context?.also { ctx ->
                ctx.startActivity(Intent(ctx, MainActivity::class.java))
            }
        }

        // The right button is styled as a white image for type 1, yet the next line hides it for
        // every type.
        if (item?.type == 1) {
            navBar.setRightButtonImgMode()
            navBar.setRightButtonColorFilter(ContextCompat.getColor(actBar, R.color.white))
        }
        navBar.setRightButtonVisibility(View.GONE)
        // Opaque white with alpha set to 0, which makes the nav bar background fully transparent.
        navBar.background = ColorDrawable(0xffffffff.toInt())
        navBar.background.alpha = 0
    }

    private fun showProgressLoading() {
        val pbLoading = view?.findViewById<ProgressBar>(R.id.pbLoading)
        pbLoading?.visibility = View.VISIBLE
        // Animates from 0 to 100 over DURATION_MS. Values above 99 are skipped, so the bar never
        // shows full. Halfway through, about 3000 ms in, it shows around 50.
        ValueAnimator.ofInt(0, 100).apply {
            duration = DURATION_MS
            addUpdateListener { anim ->
                anim.animatedValue.let {
                    if (it as Int <= 99) {
                        view?.findViewById<ProgressBar>(R.id.pbLoading)?.progress = anim.animatedValue as Int
                    }
                }
            }
            // Overwrites the previous reference without cancelling it. A second call therefore
            // leaves the earlier animator running until it ends.
            loadingAnim = this
        }?.start()
    }

    companion object {
        /**
         * Argument key under which bindData stores the item's level.
         */
        const val TRAIN_LEVEL_KEY = "TrainLevel"

        /**
         * Argument key for the flag that bindData sets while training has not yet started.
         */
        const val IS_FROM_TRAIN_KEY = "IS_FROM_TRAIN"

        /**
         * Length of the progress animation in milliseconds.
         */
        const val DURATION_MS = 6000L
    }
}
