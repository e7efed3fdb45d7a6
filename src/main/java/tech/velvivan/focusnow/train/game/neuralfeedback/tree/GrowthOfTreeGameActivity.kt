/*
 * Runs a timed tree-growing game driven by a headband attention stream, in which a watering car
 * travels along a horizontally scrolling scene, stops beside each tree and plays that tree's
 * growth animation. After a 300 ms delay onCreate starts the view model and waters tree 0.
 * wateringTree grows the tree and then calls moveTo, which calls carMove, whose end action waters
 * the next tree, until tree maxGrowthTrees - 1 is reached and moveToEnd drives the car off screen.
 * Session state changes call pause and resume, which share the moving, startX, endX, animator and
 * paused fields so an interrupted car move can carry on from where it stopped.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.tree

import android.animation.ArgbEvaluator
import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import androidx.core.view.marginStart
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieAnimationView
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_growth_of_tree.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.jessyan.autosize.internal.CustomAdapt
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import app.android.ui.DensityUtils
import app.android.ui.addTo
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.headband.HeadbandBridge
import app.headband.isContacted
import app.headband.isStatusContacted
import app.notification.NotificationData
import app.focus.attention.HeadbandSession
import app.focus.attention.bindTaskToLifecycle
import app.focus.attention.observeTaskState
import app.focus.attention.uploadReport
import app.train.tree.GrowthOfTreeViewModel
import app.train.tree.TreeSound
import tech.velvivan.focusnow.train.game.challenge.FocusBaseGameActivity
import app.common2.playLoop
import app.common2.playOnce
import app.recycler.ItemAdapter
import java.util.Random
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class GrowthOfTreeGameActivity : FocusBaseGameActivity(), CustomAdapt {
  private val compositeDisposable = CompositeDisposable()
  /**
   * Set the first time attention reaches 50 and not reset here, so the sun rises once and only its
   * colour follows attention after that.
   */
  private var sunRise: Boolean = false
  /**
   * Last rounded horizontal offset passed to the backgrounds, needed because their RecyclerViews
   * can only be scrolled by a relative amount.
   */
  private var scrolled: Int = 0

  private val mViewModel: GrowthOfTreeViewModel by viewModel()

  /**
   * Milliseconds allowed for each move between trees, subtracted from targetTime before the rest
   * is shared out as growth time.
   */
  private val moveDuration = 1800
  /**
   * Stages 1–2 use spring images, 3–4 summer, 5–6 autumn and any other stage winter, five images
   * in each list.
   */
  private val bgList by lazy {
    when (mViewModel.stage) {
      1, 2 -> listOf(
        R.drawable.bg_tree_spring1,
        R.drawable.bg_tree_spring2,
        R.drawable.bg_tree_spring3,
        R.drawable.bg_tree_spring4,
        R.drawable.bg_tree_spring5
      )
      3, 4 -> listOf(
        R.drawable.bg_tree_summer1,
        R.drawable.bg_tree_summer2,
        R.drawable.bg_tree_summer3,
        R.drawable.bg_tree_summer4,
        R.drawable.bg_tree_summer5,
      )
      5, 6 -> listOf(
        R.drawable.bg_tree_autumn1,
        R.drawable.bg_tree_autumn2,
        R.drawable.bg_tree_autumn3,
        R.drawable.bg_tree_autumn4,
        R.drawable.bg_tree_autumn5
      )
      else -> listOf(
        R.drawable.bg_tree_winter1,
        R.drawable.bg_tree_winter2,
        R.drawable.bg_tree_winter3,
        R.drawable.bg_tree_winter4,
        R.drawable.bg_tree_winter5
      )
    }
  }

  private val bgSkyList by lazy {
    when (mViewModel.stage) {
      1,2 -> listOf(R.drawable.bg_tree_spring_sky1, R.drawable.bg_tree_spring_sky2, R.drawable.bg_tree_spring_sky3, R.drawable.bg_tree_spring_sky4, R.drawable.bg_tree_spring_sky5)
      3,4 -> listOf(R.drawable.bg_tree_summer_sky1, R.drawable.bg_tree_summer_sky2, R.drawable.bg_tree_summer_sky3, R.drawable.bg_tree_summer_sky4, R.drawable.bg_tree_summer_sky5)
      5,6 -> listOf(R.drawable.bg_tree_autumn_sky1, R.drawable.bg_tree_autumn_sky2, R.drawable.bg_tree_autumn_sky3, R.drawable.bg_tree_autumn_sky4, R.drawable.bg_tree_autumn_sky5)
      else -> listOf(R.drawable.bg_tree_winter_sky1, R.drawable.bg_tree_winter_sky2, R.drawable.bg_tree_winter_sky3, R.drawable.bg_tree_winter_sky4, R.drawable.bg_tree_winter_sky5)
    }
  }

  /**
   * Tree views created, of which only indices 0 to maxGrowthTrees - 1 are ever watered.
   */
  private val treeCount = 30
  /**
   * Three minutes in milliseconds, 180000.
   */
  private val targetTime: Int by lazy { 3 * 60 * 1000 }
  /**
   * Five screens with four positions each gives 20 views, ordered screen by screen, which is the
   * order flowerGrowth walks through them.
   */
  private val flowers: MutableList<LottieAnimationView> by lazy {
    mutableListOf<LottieAnimationView>().apply {
      (0..4).forEach { screenIndex ->
        addAll(singleScreenFlowersLocation.map { newFlowerView(it, screenIndex) })
      }
    }
  }
  /**
   * Stage 1 gives 3 trees and every other stage gives (stage - 1) * 5, so stage 3 waters 10 trees.
   */
  private val maxGrowthTrees: Int by lazy {
    val stage = mViewModel.stage
    if (stage == 1) {
      3
    } else {
      (stage - 1) * 5
    }
  }
  private val minGrowthTrees: Int by lazy { 3 }
  /**
   * Growth time per tree when only minGrowthTrees are grown: (180000 - 2 * 1800) / 3 = 58800 ms.
   */
  private val treeMaxDuration: Float by lazy {
    (targetTime - (minGrowthTrees - 1) * moveDuration) * 1.0f / minGrowthTrees
  }
  /**
   * The same formula with maxGrowthTrees, so for stage 3 it gives (180000 - 9 * 1800) / 10 = 16380
   * ms.
   */
  private val treeMinDuration: Float by lazy {
    (targetTime - (maxGrowthTrees - 1) * moveDuration) * 1.0f / maxGrowthTrees
  }
  /**
   * Car x at which scrolling begins, two thirds across the screen less half the car's width. Being
   * lazy, it reads the car width on first use, inside carMove's update listener.
   */
  private val gateX: Float by lazy {
    DensityUtils.getScreenWidth(this) * 2 / 3f - watering_car.width / 2f
  }
  /**
   * The horizontal span shared out among the trees, with the first tree at 144.5 dp and the step
   * set by 3001.5 dp.
   */
  private val firstTreeX by lazy {
    DensityUtils.dpToPxInt(this, 144.5f)
  }
  private val endTreeX by lazy {
    DensityUtils.dpToPxInt(this, 3001.5f)
  }
  /**
   * The first access builds all 30 views and adds them to tree_root.
   */
  private val trees: List<LottieAnimationView> by lazy {
    (0 until treeCount).map { newTreeView(it) }
  }
  /**
   * True from the start of moveTo until carMove's end action runs, so resume knows whether to
   * carry on a move or restart watering.
   */
  private var moving = false
  /**
   * Start and target of the current move, kept so that resume can call carMove again with the same
   * pair.
   */
  private var startX = 0f
  private var endX = 0f
  /**
   * The car's running move animation, cancelled and cleared by pause.
   */
  private var animator: android.view.ViewPropertyAnimator? = null
  private var paused = false

  /**
   * Positions as fractions of screen width and height, repeated on each screen by newFlowerView.
   */
  private val singleScreenFlowersLocation: Array<Flower> by lazy {
    arrayOf(
      Flower(0.1f, 0.2f, true),
      Flower(0.3f, 0.6f, true),
      Flower(0.6f, 0.2f, true),
      Flower(0.8f, 0.6f, true),
    )
  }
  /**
   * Index of the next flower to start, advanced only when flowerGrowth actually starts one.
   */
  private var currentFlowerIndex = 0

  private var currentTree: LottieAnimationView? = null
  private var currentCompleteTree: LottieAnimationView? = null
  private var currentFlower: LottieAnimationView? = null

  data class Flower(
    val x: Float,
    val y: Float,
    val isFlower: Boolean,
  )

  /**
   * Sets up the two non-scrollable backgrounds, the headband subscriptions and the delayed start.
   * The session state observer then maps Started to resume and Paused to pause, while Done pauses,
   * drives the car away, uploads the report and finishes.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_growth_of_tree)
    bg_tree.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    bg_tree.adapter = ItemAdapter<Int>(R.layout.horizontal_scroll_item) { itemView, res ->
      (itemView.containerView as ImageView).setImageResource(res)
    }.apply { submitList(bgList) }

    bg_sky.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    bg_sky.adapter = ItemAdapter<Int>(R.layout.sky_item) { itemView, res ->
      (itemView.containerView as ImageView).setImageResource(res)
    }.apply { submitList(bgSkyList) }
    // 阻止树和天空滑动.
    bg_tree.setOnTouchListener { _, _ -> true }
    bg_sky.setOnTouchListener { _, _ -> true }
    iv_back.setOnClickListener { onBackPressed() }
    /**
     * Created here because updateSunState calls TreeSound.getInstance() on attention updates.
     */
    TreeSound.create()
    /**
     * The gauge and sun change only after the session has started. Every emission reapplies the
     * tree speed and sets the flower speed to 1, which undoes the zero speeds set when contact is
     * lost.
     */
    HeadbandBridge.onAttention()
      .subscribe {
        if (mViewModel.isStarted()) {
          attention.attention = it.toFloat()
          updateSunState(it.toFloat())
        }
        currentTree?.setTreeSpeed()
        currentFlower?.speed = 1f
      }
      .addTo(compositeDisposable)
    HeadbandBridge.onStateChange()
      .subscribe {
        // Losing contact freezes the current tree and flower by setting their speed to zero rather
        // than pausing them.
        if (!it.isStatusContacted) {
          currentTree?.speed = 0f
          currentFlower?.setFlowerSpeed(0f)
        }
      }
      .addTo(compositeDisposable)
    /**
     * The car is placed at tree 0 just before watering starts. carXLocation is also what first
     * builds the tree views.
     */
    lifecycleScope.launch {
      delay(300)
      mViewModel.start()
      watering_car.x = carXLocation(0)
      wateringTree(0)
    }

    /**
     * Places the car before its first frame is drawn, ahead of the delayed start.
     */
    watering_car.doOnPreDraw {
      watering_car.x = carXLocation(0)
    }
    mViewModel.observeTaskState {
      when (it) {
        HeadbandSession.SessionState.Started -> {
          resume()
        }
        HeadbandSession.SessionState.Paused -> {
          pause()
        }
        HeadbandSession.SessionState.Done -> {
          pause()
          moveToEnd()
          uploadReport(lifecycleScope, mViewModel) { _, _ ->
            finish()
          }
        }
        else -> {}
      }
    }
    mViewModel.timeText.observable()
      .subscribe {
        tv_time.text = it
      }
      .addTo(compositeDisposable)
    bindTaskToLifecycle(mViewModel)
    // 提前创建花草
    flowers
  }

  override fun onDestroy() {
    super.onDestroy()
    compositeDisposable.dispose()
    TreeSound.destroy()
  }

  override fun onPause() {
    super.onPause()
    if (mViewModel.isStarted()) {
      // While a session is running, leaving the screen posts a notification showing the current
      // time text, and onResume removes it again.
      FocusApp.getInstance().sendNotification(
        NotificationData(
          GrowthOfTreeGameActivity::class.java,
          getString(R.string.focus_alternate_game_score_tips1),
          "${getString(R.string.focus_alternate_game_score_tips2)} ${mViewModel.timeText.value}",
          0L,
          false
        )
      )
    }
  }

  override fun onResume() {
    super.onResume()
    if (mViewModel.isStarted()) {
      FocusApp.getInstance().removeDefaultNotification()
    }
  }

  override fun onBackPressed() {
    onBack(mViewModel)
  }

  override fun getSizeInDp(): Float {
    return 375f
  }

  override fun isBaseOnWidth(): Boolean {
    // Sizes adapt to a 375 dp screen width unless landscape has been requested.
    return requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
  }

  override fun initData() {
  }

  /**
   * Builds a tree view sized and skinned by stage and adds it to tree_root. Stages 1–4 share the
   * spring assets.
   */
  private fun newTreeView(index: Int): LottieAnimationView {
    val view = LottieAnimationView(this)
    val width = when (mViewModel.stage) {
      1, 2, 3, 4 -> DensityUtils.dpToPxInt(this, 113f)
      5, 6 -> DensityUtils.dpToPxInt(this, 102f)
      else -> DensityUtils.dpToPxInt(this, 100f)
    }
    val height = when (mViewModel.stage) {
      1, 2, 3, 4 -> DensityUtils.dpToPxInt(this, 172f)
      5, 6 -> DensityUtils.dpToPxInt(this, 146.5f)
      else -> DensityUtils.dpToPxInt(this, 205f)
    }
    val lp = ConstraintLayout.LayoutParams(width, height)
    // Places the tree's bottom edge at 72% of the screen height.
    lp.topMargin = (DensityUtils.getScreenHeight(this) * 0.72f - height).roundToInt()
    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
    // The step uses integer division. If firstTreeX were 289 px and endTreeX 6003 px, the step
    // would be 5714 / 30 = 190, so tree 2 would start at 669 px.
    lp.marginStart = (endTreeX - firstTreeX) / treeCount * index + firstTreeX
    view.layoutParams = lp
    val imageRes = when (mViewModel.stage) {
      1, 2, 3, 4 -> "images/tree/spring"
      5, 6 -> "images/tree/autumn"
      else -> "images/tree/winter"
    }
    view.setImageAssetsFolder(imageRes)
    val resId = when (mViewModel.stage) {
      1, 2, 3, 4 -> R.raw.growth_of_tree_spring
      5, 6 -> R.raw.growth_of_tree_autumn
      else -> R.raw.growth_of_tree_winter
    }
    view.setAnimation(resId)
    tree_root.addView(view)
    return view
  }

  private fun newFlowerView(flower: Flower, screenIndex: Int): LottieAnimationView {
    val view = LottieAnimationView(this)
    // Whether the view is a flower or grass is chosen at random here, independently of the Flower
    // passed in.
    val isFlower = Random().nextBoolean()
    view.setImageAssetsFolder(if (isFlower) "images/flower" else "images/glass")
    view.layoutParams = ConstraintLayout.LayoutParams(
      DensityUtils.dpToPxInt(this, if (isFlower) 45.5f else 32f),
      DensityUtils.dpToPxInt(this, if (isFlower) 48f else 46f)
    ).apply {
      startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      topToTop = ConstraintLayout.LayoutParams.PARENT_ID
      // Screen offset plus fraction, so x 0.3 on screen 2 sits at 2.3 screen widths.
      marginStart = ((flower.x + screenIndex) * DensityUtils.getScreenWidth(this@GrowthOfTreeGameActivity)).roundToInt()
      topMargin = (flower.y * DensityUtils.getScreenHeight(this@GrowthOfTreeGameActivity)).roundToInt()
      // Items in the lower row get elevation so they draw above siblings without elevation, such
      // as the trees.
      if (flower.y >= 0.6f) {
        view.elevation = DensityUtils.dpToPx(this@GrowthOfTreeGameActivity, 10f)
      }
    }
    view.setAnimation(if (isFlower) R.raw.flower else R.raw.glass)
    tree_root.addView(view)
    return view
  }

  // 洒水车停在树前的位置
  private fun carXLocation(index: Int): Float {
    // The car's x is always 175 dp left of the tree's current x.
    return trees[index].x - DensityUtils.dpToPx(this, 175f)
  }

  /**
   * Records the move before the one second wait so that a pause during that wait can later be
   * resumed through carMove. If paused is set when the wait ends, the move is left to resume.
   */
  private fun moveTo(index: Int) {
    lifecycleScope.launch {
      moving = true
      startX = watering_car.x
      endX = carXLocation(index)
      watering_car.pause()
      delay(1000)
      if (!paused) {
        carMove(startX, endX)
      }
    }
  }

  private fun carMove(startX: Float, endX: Float, totalDuration: Long = 800) {
    // 按剩余距离折算时长，暂停后继续移动时保持速度不变
    val moveTime = ((endX - watering_car.x) / (endX - startX) * totalDuration).roundToLong()
    animator = watering_car.animate().x(endX).apply {
      setDuration(moveTime)
      setInterpolator(LinearInterpolator())
      // Beyond gateX the scene scrolls by the car's distance past the gate, which keeps the car at
      // the gate on screen.
      setUpdateListener {
        if (watering_car.x >= gateX) {
          updateScrollX(watering_car.x - gateX)
        }
      }
      // A ViewPropertyAnimator does not run its end action when cancelled, so a pause leaves
      // moving true. Normal completion waters the tree after currentTree.
      withEndAction {
        moving = false
        animator = null
        val index = trees.indexOf(currentTree)
        if (index >= 0) {
          wateringTree(index + 1)
        }
      }
      start()
    }
  }

  private fun wateringTree(index: Int) {
    var isFirstFlowerStart = false
    var isSecondFlowerStart = false
    // Only the eight most recent trees are kept in the layout, so watering tree 8 removes tree 0.
    if (index >= 8) {
      trees[index - 8].pauseAnimation()
      tree_root.removeView(trees[index - 8])
    }
    watering_car.start()
    if (HeadbandBridge.isContacted) {
      trees[index].setTreeSpeed()
    } else {
      trees[index].speed = 0f
    }
    currentTree = trees[index]
    var startReward = false
    // An index past the end of the list gets no growth playback and no listener.
    if (index > trees.size - 1) {
      return
    }
    // From tree 1 on, flowers are started at 20% and 80% of the growth animation. The flags keep
    // each start, and the reward at 100%, from firing more than once, because the listener stays
    // attached.
    trees[index].addAnimatorUpdateListener { animator ->
      if (index != 0) {
        if (!startReward && !isSecondFlowerStart && animator.animatedFraction >= 0.8) {
          isSecondFlowerStart = true
          flowerGrowth(currentFlowerIndex)
        } else if (!startReward && !isFirstFlowerStart && animator.animatedFraction >= 0.2) {
          isFirstFlowerStart = true
          flowerGrowth(currentFlowerIndex)
        }
      }
      if (!startReward && animator.animatedFraction >= 1f) {
        Timber.d("start reward ${animator.animatedFraction}")
        startReward = true
        // The bubble is shown only if the tree is still animating when the reward callback runs.
        mViewModel.startRewardTracking {
          if (trees[index].isAnimating) showBubble(index)
        }
      }
    }
    // Frames 0–75 are the one-shot growth and 76–125 the idle loop. Once growth ends, the speed is
    // reset to 1 and the car heads to the next tree or, after the last one, to the end.
    playOnce(trees[index], 0, 75) {
      trees[index].speed = 1f
      playLoop(trees[index], 76, 125)
      currentCompleteTree = currentTree
      if (index != maxGrowthTrees - 1) {
        moveTo(index + 1)
      } else {
        moveToEnd()
      }
    }
  }

  /**
   * Starts the flower at index only if its left edge is within the visible right edge. Otherwise
   * currentFlower is cleared and the index is not advanced, so the same flower is tried again at
   * the next trigger.
   */
  private fun flowerGrowth(index: Int) {
    if (index > flowers.size - 1) {
      return
    }
    // Cleanup runs only while the target flower is still off screen. It removes earlier flowers
    // whose right edge is left of the scroll offset.
    if (flowers[index].marginStart > DensityUtils.getScreenWidth(this) + tree_root.scrollX) {
      // 移除已滑出屏幕的花草
      (0 until index).forEach {
        if (flowers[it].marginStart + flowers[it].width < tree_root.scrollX) {
          tree_root.removeView(flowers[it])
        }
      }
    }
    if (flowers[index].marginStart <= DensityUtils.getScreenWidth(this) + tree_root.scrollX) {
      currentFlower = flowers[index].apply {
        if (HeadbandBridge.isContacted) {
          speed = 1f
        } else {
          setFlowerSpeed(0f)
        }
        // A 50-frame composition grows over frames 0–25 and loops 26–49, a 100-frame one splits at
        // 50, and any other length is not played.
        if (maxFrame == 49f) {
          playOnce(this, 0, 25) {
            playLoop(this, 26, 49)
          }
        } else if (maxFrame == 99f) {
          playOnce(this, 0, 50) {
            playLoop(this, 51, 99)
          }
        }
      }
      currentFlowerIndex++
    } else {
      currentFlower = null
    }
  }

  private fun LottieAnimationView.setFlowerSpeed(attention: Float) {
    // Integer milliseconds per flower, for example (180000 + 15000) / 10 = 19500 for 10 trees. It
    // is then scaled by the attention factor, so 0 attention gives speed 0.
    val flowerDuration = (targetTime + 15000) / maxGrowthTrees
    speed = duration * 0.5f / flowerDuration * computeFlowerGrowthSpeed(attention)
  }

  private fun LottieAnimationView.setTreeSpeed() {
    // Scales playback so that 60% of the composition's duration lasts treeDuration. A 5000 ms
    // composition with 10 trees gets 3000 / 16380 ≈ 0.18.
    val treeDuration = (targetTime - (maxGrowthTrees - 1) * moveDuration) * 1.0f / maxGrowthTrees
    speed = duration * 0.6f / treeDuration
  }

  /**
   * 0 at or below 20, 1 at or above 70, linear between, so 45 gives 0.5.
   */
  private fun computeFlowerGrowthSpeed(attention: Float): Float {
    return if (attention <= 20f) {
      0f
    } else if (attention >= 70) {
      1f
    } else {
      (attention - 20) / 50
    }
  }

  /**
   * 0 at or below 10, 1 at or above 70, linear between, so 40 gives 0.5.
   */
  private fun computeTreeGrowthSpeed(attention: Float): Float {
    return if (attention <= 10f) {
      0f
    } else if (attention >= 70) {
      1f
    } else {
      (attention - 10) / 60
    }
  }

  /**
   * Cancelling the animator leaves the car at its current x. carMove later works out the remaining
   * time from that x.
   */
  private fun pause() {
    paused = true
    watering_car.pause()
    currentTree?.pauseAnimation()
    currentFlower?.pauseAnimation()
    animator?.cancel()
    animator = null
  }

  private fun getBubbleView(): BubbleView {
    return BubbleView(this)
  }

  /**
   * A car caught mid-move carries on at the same speed. Otherwise the watering and the current
   * tree are restarted. The flower resumes in both cases.
   */
  private fun resume() {
    paused = false
    if (!moving) {
      watering_car.start()
      currentTree?.resumeAnimation()
    } else {
      carMove(startX, endX)
    }
    currentFlower?.resumeAnimation()
  }

  // 背景与树随洒水车同步滚动
  private fun updateScrollX(scrollX: Float) {
    // For example, with scrolled at 120 and a new offset of 150, both backgrounds scroll by 30,
    // while tree_root takes the absolute value.
    val x = scrollX.roundToInt()
    bg_sky.scrollBy(x - scrolled, 0)
    bg_tree.scrollBy(x - scrolled, 0)
    scrolled = x
    tree_root.scrollX = x
  }

  private fun updateSunState(attention: Float) {
    // The first reading at or above 50 slides the sun to translationY 0 over two seconds and plays
    // the sunrise sound.
    if (attention >= 50f && !sunRise) {
      sunRise = true
      sun.animate().translationY(0f).apply {
        setDuration(2000)
        start()
      }
      TreeSound.getInstance().playSunRise()
    }
    if (sunRise) {
      val colors = intArrayOf(-14545, -24512, -37031)
      val thresholds = floatArrayOf(50f, 57.5f, 65f)
      val evaluator = ArgbEvaluator()
      // Colour blends between three stops at 50, 57.5 and 65. Attention 53.75 gives a fraction of
      // 0.5 between the first two colours, and anything above 65 stays on the last.
      sun.color = when {
        attention <= thresholds[0] -> colors[0]
        attention <= thresholds[1] -> evaluator.evaluate(
          (attention - thresholds[0]) / (thresholds[1] - thresholds[0]), colors[0], colors[1]
        ) as Int
        attention <= thresholds[2] -> evaluator.evaluate(
          (attention - thresholds[1]) / (thresholds[2] - thresholds[1]), colors[1], colors[2]
        ) as Int
        else -> colors[2]
      }
    }
  }

  private fun getPoint(index: Int): PointF {
    val random = Random()
    // 在树冠中心附近随机偏移
    val offsetX = (random.nextFloat() * 2 - 1) * DensityUtils.dpToPx(this, 30f)
    val offsetY = -random.nextFloat() * DensityUtils.dpToPx(this, 20f) - DensityUtils.dpToPx(this, 10f)
    val view = trees[index]
    return PointF(
      (view.left + view.right - DensityUtils.dpToPx(this, 83.5f)) / 2f + offsetX,
      (view.top + view.bottom - DensityUtils.dpToPx(this, 83.5f)) / 2f + offsetY,
    )
  }

  /**
   * The bubble is positioned only after it has been measured, at a fresh random point above tree
   * index.
   */
  private fun showBubble(index: Int) {
    tree_root.addView(getBubbleView().also { bubble ->
      lifecycleScope.launch { bubble.show() }
      bubble.doOnPreDraw {
        val point = getPoint(index)
        bubble.x = point.x
        bubble.y = point.y
      }
    })
  }

  /**
   * After a one second pause, the car accelerates over three seconds to 50 dp past the visible
   * right edge. The update listener is cleared, so the scene no longer scrolls with it.
   */
  private fun moveToEnd() {
    lifecycleScope.launch {
      watering_car.pause()
      delay(1000)
      watering_car.animate().x(
        (DensityUtils.getScreenWidth(this@GrowthOfTreeGameActivity) + tree_root.scrollX + DensityUtils.dpToPxInt(this@GrowthOfTreeGameActivity, 50f)).toFloat()
      ).setUpdateListener(null).setInterpolator(AccelerateInterpolator()).setDuration(3000).start()
    }
  }

}
