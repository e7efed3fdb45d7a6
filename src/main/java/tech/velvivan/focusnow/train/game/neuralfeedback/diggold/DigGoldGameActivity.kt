/*
 * Runs a landscape gold-digging game whose animations follow a live attention value from the view
 * model. Each attention reading drives the underground gold, the gear, gold-heap and excavator
 * speeds, and the on-screen value. The car slides in first, and its arrival calls start on the
 * view model and makes the first tool choice. After that, every finished tool cycle shows a reward
 * tip and picks the tool again, and a level change is hidden by the switch mask while the tool is
 * swapped. Session state pauses or resumes the tool and excavator. Done stops them, slides the car
 * out, uploads the report and shows the reward dialog.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.diggold

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieDrawable
import kotlinx.android.synthetic.main.actvity_dig_gold_layout.*
import me.jessyan.autosize.internal.CancelAdapt
import org.koin.androidx.viewmodel.ext.android.getViewModel
import app.focus.attention.HeadbandSession
import app.focus.attention.openTrainReport
import app.focus.attention.uploadReport
import app.train.sound.DigGoldViewModel
import app.train.sound.DigSoundPlayer as DigGoldSound
import app.focus.attention.bindTaskToLifecycle
import app.focus.attention.createRewardAnimatorForTip
import app.log.LogUtil
import app.notification.NotificationData
import app.rxlife.bindToLifecycle
import app.util.EventTracker
import app.util.ScreenUtils
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.game.challenge.FocusBaseGameActivity
import java.util.Locale

class DigGoldGameActivity :FocusBaseGameActivity(), CancelAdapt {

    /**
     * Latest attention reading, kept so that callbacks firing later (car arrival, end of a tool
     * cycle) pick the tool from the current value instead of a stale one.
     */
    private var currentAttentionValue:Double = 0.0

    /**
     * Tool level 1..5 set by switchToolByAttention. It is 0 until the first pick, so the first
     * pick always differs from oldToolLevel and plays the switch mask.
     */
    private var toolLevel = 0

    /**
     * Set by gameFinished. Both onResume and the Done state observer check it, so the finish
     * sequence (car out, upload, dialog) runs only once.
     */
    private var isDone = false

    private val logTag = "DigGoldGameActivity"

    /**
     * True until the car's first slide-in ends, which triggers the first tool pick. onDestroy sets
     * it back to true.
     */
    private var isFirst = true

    /**
     * 大铲车是否出来了
     */
    private var isExcavatorAppear = false

    /**
     * 游戏是否暂停
     */
    private var isPause = false

    /**
     * 第二堆金沙是否开始播放动画
     */
    private var isSecondGoldHeapStartAnim = false

    /**
     * Lazy without synchronization. The first access resolves the view model through Koin's
     * getViewModel.
     */
    private val mViewModel: DigGoldViewModel by lazy(LazyThreadSafetyMode.NONE)  {
        getViewModel<DigGoldViewModel>()
    }

    /**
     * Tool level before the latest switchToolByAttention call. Comparing it with toolLevel decides
     * whether the switch mask plays.
     */
    private var oldToolLevel = -1
    /**
     * Main-looper handler that delays the car's exit by 100 ms after the game finishes.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 大铲车首次出现,且向右slide出屏幕后到循环播放出现的界面为开始循环标识。
     */
    private var isFirstRepeat = true

    /**
     * 1-based stage index. It indexes bgResList and goldResList as level - 1, so it must lie in
     * 1..7: stage 1 uses the first entry of each list.
     */
    private val level by lazy {
        mViewModel.selectedStage
    }

    /**
     * One background drawable per stage, read by initBackGround.
     */
    private val bgResList = listOf(
            R.drawable.bg_dig_gold_level1,
            R.drawable.bg_dig_gold_level2,
            R.drawable.bg_dig_gold_level3,
            R.drawable.bg_dig_gold_level4,
            R.drawable.bg_dig_gold_level5,
            R.drawable.bg_dig_gold_level6,
            R.drawable.bg_dig_gold_level7
    )

    /**
     * One underground-gold Lottie animation per stage, read by initGoldUnderGround.
     */
    private val goldResList = listOf(
            R.raw.gold_underground_level1,
            R.raw.gold_underground_level2,
            R.raw.gold_underground_level3,
            R.raw.gold_underground_level4,
            R.raw.gold_underground_level5,
            R.raw.gold_underground_level6,
            R.raw.gold_underground_level7
    )

    private val digGoldSound by lazy {
        DigGoldSound()
    }

    /**
     * Built on first use around ll_reward. showRewardAnim restarts it after each tool cycle.
     */
    private val rewardAnimator by lazy {
        createRewardAnimatorForTip(ll_reward, null)
    }

    /**
     * Both the system back key and the back view's click (set in initView) end up here.
     */
    override fun onBackPressed() {
        onBack(mViewModel)
    }

    /**
     * The layout must be set before initGoldUnderGround touches gold_underground. The view-model
     * observers are also bound before initView starts the car slide-in, whose end calls start on
     * the view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.actvity_dig_gold_layout)
        initGoldUnderGround()
        initViewModel()
        initView()
    }

    /**
     * 更新金沙堆的速度
     * 范围:
     * [0.0,70]:0->0.006f
     * [70,100]: 0.006f
     */
    private fun updateGoldHeap(attention: Double) {
        // Speed grows linearly with attention up to 70 and is capped from there on. Attention 35
        // gives 0.5 * 0.006 = 0.003, and any value of 70 or more gives 0.006.
        val multiRate = 0.006f
        gold_heap_first.speed = Math.min(1f, (attention / 70).toFloat()) * multiRate
        // The second heap follows the first only after the excavator reaches its dig point in
        // onExcavatorAnimUpdate. Until then it keeps the near-zero speed set in initView.
        if (isSecondGoldHeapStartAnim) {
            gold_heap_second.speed =  gold_heap_first.speed
        }
    }

    /**
     * 更新齿轮的速度
     * 范围:[0.5, 5]
     */
    private fun updateGear(attention: Double) {
        val multiRate = 4.5f
        // Linear from 0.5 at attention 0 to 5.0 at 100. For example, attention 40 gives 0.5 + 0.4
        // * 4.5 = 2.3.
        gear.speed = (0.5f + attention / 100 * multiRate).toFloat()
    }

    private fun updateGoldUnderground(attention:Double) {
        // Maps attention 0..100 onto Lottie progress 0..1, so this animation is scrubbed rather
        // than played. An attention of 50 shows the midpoint.
        gold_underground.progress = (attention / 100).toFloat()
    }

    private fun postCarInAnim() {
        // Posted so that the car has been laid out and car.left and car.width are real before the
        // start offset is computed.
        car.post {
            carInAnim()
        }
    }

    private fun carInAnim() {
        // With left 100 and width 300, the car starts shifted by -400 and slides back to its
        // laid-out position over 3 s.
        val start = (car.left + car.width) * -1.0f
        val end = 0.0f
        val translationAnim = ObjectAnimator.ofFloat(car, "translationX", start, end)
        translationAnim.apply {
            repeatCount = 0
            duration = 3000
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {}

                // The session starts only once the car has arrived. The first arrival also makes
                // the first tool pick, which starts the tool loop through the switch mask.
                override fun onAnimationEnd(animation: Animator?) {
                    mViewModel.start()
                    if (isFirst) {
                        isFirst = false
                        switchToolByAttention(currentAttentionValue)
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {}

            })
        }.start()
    }

    private fun carOutAnim() {
        val start = 0.0f
        // The shift equals the car's left plus its width, covered in 2 s. With left 100 and width
        // 300 the car moves 400 px to the right.
        val end = (car.left + car.width) * 1.0f
        val translationAnim = ObjectAnimator.ofFloat(car, "translationX", start, end)
        translationAnim.apply {
            repeatCount = 0
            duration = 2000
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationEnd(animation: Animator?) {
                    // Once the car has moved out, the report is uploaded. The callback receives
                    // the activity and the result: its level and award feed the dialog, and its id
                    // feeds the train report opened on confirm.
                    this@DigGoldGameActivity.uploadReport(lifecycleScope, mViewModel) { activity, result ->
                            RewardDigGoldDialog(activity).apply {
                                setReward(result.level, result.award)
                                setOnConfirmListener {
                                    activity.openTrainReport(mViewModel, result.id)
                                    dismiss()
                                    activity.finish()
                                }
                                // Back presses and outside touches don't dismiss the dialog.
                                // Confirm opens the report, dismisses the dialog and finishes the
                                // activity.
                                setCancelable(false)
                                EventTracker.track(26)
                                show()
                            }
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {}
            })
        }.start()
    }

    private fun postCarOutAnim() {
        car.post {
            carOutAnim()
        }
    }

    override fun onPause() {
        super.onPause()
        // While the session is started, leaving the screen posts a notification with the current
        // time text. onResume cancels it.
        if (mViewModel.isStarted()) {
            FocusApp.instance().sendNotification(
                NotificationData(
                    javaClass,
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
            FocusApp.instance().cancelNotification()
        }
        // The session can reach Done while the activity is in the background. This catches that
        // case on return, and isDone keeps gameFinished from running a second time.
        if (mViewModel.state == HeadbandSession.SessionState.Done) {
            if (!isDone)
            gameFinished()
        }
    }

    override fun onBackPressed2() {
        //do nothing
    }

    /**
     * Parks the tool on frame 0, holds the excavator on frame 230 (the start of its loop range) if
     * it has appeared, and stops the gear. It then starts the car exit after 100 ms.
     */
    private fun gameFinished() {
        isDone = true
        tool_view.pauseAnimation()
        tool_view.setFrame(0)
        if (isExcavatorAppear) {
            big_excavator.setFrame(230)
            big_excavator.pauseAnimation()
        }
        gear.pauseAnimation()
        handler.removeCallbacks(null)
        handler.postDelayed({
            postCarOutAnim()
        }, 100)
    }

    override fun onDestroy() {
        super.onDestroy()
        isFirst = true
        tool_view.cancelAnimation()
        big_excavator.cancelAnimation()
        gear.cancelAnimation()
        gold_underground.cancelAnimation()
    }

    private fun updateExcavator(attention: Double) {
        if (isSecondGoldHeapStartAnim) {
            // Attention speeds up the excavator only once the second heap is moving: 0.2 at
            // attention 0, up to 1.2 at 100.
            big_excavator.speed = 0.2f + (attention / 100).toFloat()
        }
    }

    /**
     * The excavator appears once, the first time attention reaches 75, and then loops indefinitely
     * from frame 0 in restart mode. Later readings only adjust its speed.
     */
    private fun checkIsExcavatorAppear(attention: Double) {
        if (!isExcavatorAppear) {
            if (attention >= 75) {
                isExcavatorAppear = true
                big_excavator.setFrame(0)
                big_excavator.setRepeatCount(LottieDrawable.INFINITE)
                big_excavator.repeatMode = LottieDrawable.RESTART
                big_excavator.playAnimation()
                digGoldSound.playBigExcavatoIn()
            }
        } else {
            updateExcavator(attention)
        }
    }

    /**
     * Android 7.x 上关闭金沙堆的硬件加速
     */
    private fun closeHardwareAccelerated() {
        // Covers API 24 and 25 only: N is included, O is excluded.
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.N && sdkInt < Build.VERSION_CODES.O) {
            gold_heap_first.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            gold_heap_second.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * Reads a typed-array resource into resource ids, with 0 for entries that are not resources.
     * The TypedArray is recycled before the method returns.
     */
    fun getToolResIds(id:Int): IntArray {
        val typedArray: TypedArray = resources.obtainTypedArray(id)
        val ids = IntArray(typedArray.length())
        typedArray.run {
            for (i in 0 until length()) {
                ids[i] = getResourceId(i, 0)
            }
            recycle()
        }
        return ids
    }

    private fun initView() {
        initBackGround()
        val mType = Typeface.createFromAsset(assets, "fonts/Teko.ttf")
        tv_attention_value.typeface = mType
        // Posts the pendant and clock drop-ins. The gear starts only once the pendant has landed.
        positionProgressContainer()
        postCarInAnim()
        back.setOnClickListener {
            onBackPressed()
        }
        // Fixed gear size of 70 x 56 dp, converted to pixels.
        gear.layoutParams = gear.layoutParams.apply {
            height = ScreenUtils.dp2px(this@DigGoldGameActivity, 56f)
            width = ScreenUtils.dp2px(this@DigGoldGameActivity, 70f)
        }
        // A tiny nonzero speed keeps both heaps playing but practically still until attention
        // updates set a real speed.
        gold_heap_first.speed = 0.0000001f
        gold_heap_first.playAnimation()
        gold_heap_second.speed = gold_heap_first.speed
        gold_heap_second.playAnimation()

        tool_view.addAnimatorListener(object :Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // Each finished tool cycle shows the reward tip and re-picks the tool from the latest
            // attention, which keeps the loop going.
            override fun onAnimationEnd(animation: Animator?) {
                showRewardAnim()
                switchToolByAttention(currentAttentionValue)
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            // Levels 3 and 4 play the suction sound and level 5 the excavator sound at each start.
            // Levels 1 and 2 get their shovel sound from onToolAnimUpdate instead.
            override fun onAnimationStart(animation: Animator?) {
                when (toolLevel) {
                    3, 4 -> digGoldSound.playSuctionGold()
                    5 -> digGoldSound.playExcavato()
                }
            }

        })
        tool_view.addAnimatorUpdateListener {
            onToolAnimUpdate(it)
        }
        // A single-element array lets the listener lambda change its counter. It counts update
        // callbacks, and the mask's end resets it.
        val switch_mask_frame_num = intArrayOf(0)
        switch_mask.addAnimatorUpdateListener {
            switch_mask_frame_num[0] = switch_mask_frame_num[0]+ 1
            // On the fifth update, while the mask covers the tool, the tool's layout and animation
            // are swapped to the new level.
            if (switch_mask_frame_num[0] == 5) {
                digGoldSound.playSwitchMask()
                setLayoutByLevel(toolLevel)
                updateToolDisplay(toolLevel)
            }
        }
        switch_mask.addAnimatorListener(object :Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // Hides the mask and resets the counter, then restarts the tool loop unless the
            // session is paused.
            override fun onAnimationEnd(animation: Animator?) {
                switch_mask.visibility = View.INVISIBLE
                switch_mask_frame_num[0] = 0
                if (!isPause) {
                    tool_view.playAnimation()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        big_excavator.addAnimatorListener(object :Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
                // After the excavator's first full pass, playback is narrowed to frames 230..291
                // so the entry part is not replayed.
                if (isFirstRepeat) {
                    isFirstRepeat = false
                    big_excavator.setMinFrame(230)
                    big_excavator.setMaxFrame(291)
                }

            }

            override fun onAnimationEnd(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })
        big_excavator.addAnimatorUpdateListener {
            onExcavatorAnimUpdate(it)
        }
        //拿到car的宽高之后,对mask进行位置设置
        car.post {
            positionSwitchMask()
        }
    }

    private fun initBackGround() {
        iv_bg.setImageResource(bgResList[level - 1])
    }

    private fun initGoldUnderGround() {
        gold_underground.setAnimation(goldResList[level - 1])
    }

    private fun onToolAnimUpdate(animator: ValueAnimator) {
        when (toolLevel) {
            1, 2 -> {
                // The shovel sound plays whenever the value falls within 0.495..0.550, so it can
                // play more than once while the value stays inside that window.
                val value = (animator.animatedValue ?: 0f) as Float
                if (value >= 0.495 && value <= 0.550) {
                    digGoldSound.playShovel()
                }
            }
        }
    }

    private fun onExcavatorAnimUpdate(animator: ValueAnimator) {
        Log.i("TAG","value animator&"+animator.animatedValue)
        if (!isSecondGoldHeapStartAnim) {
            if (isExcavatorAppear) {
                val value = (animator.animatedValue ?: 0f) as Float
                // Passing 0.79..0.80 plays the dig sound and lets the second heap follow
                // attention. The flag makes this happen only once.
                if (value >= 0.79 && value <= 0.80) {
                    digGoldSound.playBigDigGold()
                    isSecondGoldHeapStartAnim = true
                }
            }
        }
    }

    private fun positionSwitchMask() {
        val layoutParams = switch_mask.layoutParams as ConstraintLayout.LayoutParams
        // With car left 400, car width 300 and mask width 100: 400 - 17.7 - 100 + 0.5 = 282.8,
        // truncated to a margin of 282.
        val leftMargin = (car.left - car.width * 0.059 - layoutParams.width + 0.5)
        layoutParams.marginStart = leftMargin.toInt()
        switch_mask.layoutParams = layoutParams
    }

    private fun initViewModel() {
        mViewModel.apply {
            timeText.observable().bindToLifecycle(this@DigGoldGameActivity) {
                tv_time.text = it
            }

            // Every reading drives the attention-bound visuals. The tool itself is not re-picked
            // here but at the end of each tool cycle, using currentAttentionValue.
            attentionValue.observable().bindToLifecycle(this@DigGoldGameActivity) {
                currentAttentionValue = it
                checkIsExcavatorAppear(it)
                updateGoldUnderground(it)
                updateGear(it)
                updateGoldHeap(it)
                // Rounds to one decimal and parses the result back through Float. Locale.US keeps
                // a dot separator that toFloat can parse: 37.26 shows as "37.3".
                tv_attention_value.text = "%.1f".format(Locale.US, it).toFloat().toString()
                attention_progress.setAttention(it)
            }

            this@DigGoldGameActivity.bindTaskToLifecycle(this)
            // Started resumes the tool, and the excavator if it has appeared. Paused pauses both,
            // and isPause stops the tool from restarting. Done sets isPause and runs gameFinished
            // once.
            onStateChange().bindToLifecycle(this@DigGoldGameActivity) {
                when (it) {
                    HeadbandSession.SessionState.Started -> {
                        isPause = false
                        tool_view.resumeAnimation()
                        if (isExcavatorAppear) {
                            big_excavator.resumeAnimation()
                        }
                    }
                    HeadbandSession.SessionState.Paused -> {
                        isPause = true
                        tool_view.pauseAnimation()
                        big_excavator.pauseAnimation()
                    }
                    HeadbandSession.SessionState.Done -> {
                        isPause = true
                        if (!isDone)
                        gameFinished()
                    }
                    else -> {

                    }
                }
            }
        }
        digGoldSound.bindTask(mViewModel)
    }

    /**
     * 通过切换的lottie的frame来计算边界
     * 在Tool遮罩动画播放到大部分遮罩会把Tool挡住的时候,开始切换Tool的AnimationView
     */
    private fun setLayoutByLevel(level: Int) {
        // Reads the car's current left and width, so it must run after layout. Each level sets a
        // height fraction, a vertical bias, an aspect ratio and a car-width fraction. Example at
        // level 3 with car left 400, car width 300 and the current tool width 150: 400 + 66.6 -
        // 150 + 0.5 = 317.1, giving a margin of 317.
        val layoutParams = tool_view.layoutParams as ConstraintLayout.LayoutParams
        val carStartX = car.left
        val carWidth = car.width
        val ltm1 = 0.1965
        val ltm2 = 0.222
        val ltm3 = 0.176
        val ltm4 = 0.1905
        when (level) {
            1 -> {
                val startX = layoutParams.marginStart
                layoutParams.matchConstraintPercentHeight = 0.4645f
                layoutParams.verticalBias = 0.512f
                layoutParams.dimensionRatio = "h,192:214"
                val leftMargin = (carStartX + carWidth * ltm1 - tool_view.width  + 0.5).toInt()
                layoutParams.marginStart = leftMargin
            }
            2 -> {
                layoutParams.matchConstraintPercentHeight = 0.4525f
                layoutParams.verticalBias = 0.5227f
                layoutParams.dimensionRatio = "h,196:223"
                val leftMargin = (carStartX + carWidth * ltm1 - tool_view.width  + 0.5).toInt()
                layoutParams.marginStart = leftMargin
            }
            3 -> {
                layoutParams.matchConstraintPercentHeight = 0.4107f
                layoutParams.verticalBias = 0.552f
                layoutParams.dimensionRatio = "h,207:231"
                val leftMargin = (carStartX + carWidth * ltm2 - tool_view.width  + 0.5).toInt()
                layoutParams.marginStart = leftMargin
            }
            4 -> {
                layoutParams.matchConstraintPercentHeight = 0.4102f
                layoutParams.verticalBias = 0.5413f
                layoutParams.dimensionRatio = "h,203:222"
                val leftMargin = (carStartX + carWidth * ltm3 - tool_view.width  + 0.5).toInt()
                layoutParams.marginStart = leftMargin
            }
            5 -> {
                layoutParams.matchConstraintPercentHeight = 0.5775f
                layoutParams.verticalBias = 0.432f
                layoutParams.dimensionRatio = "h,162:201"
                val leftMargin = (carStartX + carWidth * ltm4 - tool_view.width  + 0.5).toInt()
                layoutParams.marginStart = leftMargin
            }
        }
        tool_view.layoutParams = layoutParams
    }

    private fun positionProgressContainer() {
        progress_container.post {
            topPendantInAnim()
        }
        clock.post {
            clockInAnim()
        }
    }

    fun updateToolDisplay(toolLevel: Int) {
        // Image assets come from images/level<n>. A level outside 1..5 sets the folder but leaves
        // the animation unchanged.
        tool_view.setImageAssetsFolder("images/level${toolLevel}")
        when(toolLevel) {
            1 -> tool_view.setAnimation(R.raw.level1)
            2 -> tool_view.setAnimation(R.raw.level2)
            3 -> tool_view.setAnimation(R.raw.level3)
            4 -> tool_view.setAnimation(R.raw.level4)
            5 -> tool_view.setAnimation(R.raw.level5)
        }
    }

    private fun topPendantInAnim() {
        // The pendant starts one full height above its laid-out spot and drops into place over 1.5
        // s.
        val start = progress_container.height * (-1.0f)
        val end = 0.0f
        val translationAnim = ObjectAnimator.ofFloat(progress_container, "translationY", start, end)
        translationAnim.apply {
            repeatCount = 0
            duration = 1500
            interpolator = LinearInterpolator()
            addListener(object :Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    gear.playAnimation()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

            })
        }.start()
    }

    private fun clockInAnim() {
        val start = clock.height * (-1.0f)
        val end = 0.0f
        val translationAnim = ObjectAnimator.ofFloat(clock, "translationY", start, end)
        translationAnim.apply {
            repeatCount = 0
            duration = 1000
            interpolator = LinearInterpolator()
        }.start()
    }

    private fun showRewardAnim() {
        // Cancelling first makes a tip that is still running restart from the beginning.
        rewardAnimator.cancel()
        rewardAnimator.start()
    }

    /**
     * Levels 1..4 use 15-point attention bands and level 5 covers 60..100; progress is the
     * position inside the band. The speed works out to 2 * (sstart + progress * (cend - sstart)),
     * giving 0.67..2 for levels 1, 3 and 4, 1.33..4 for level 2 and 1.25..10 for level 5.
     * Attention 52.5 gives level 4 with progress 0.5, so the speed is 40 / (20 / 0.667) = 1.33.
     */
    private fun switchToolByAttention(attention: Double) {
        oldToolLevel = toolLevel
        LogUtil.log("Level:  oldToolLevel: $oldToolLevel   toolLevel:$toolLevel")
        var cend = 1f
        var sstart = 1 / 3f
        val progress: Float
        val d = 20
        when {
            attention <= 15 -> {
                toolLevel = 1
                progress = (attention / 15).toFloat()
            }
            attention <= 30 -> {
                toolLevel = 2
                progress = ((attention - 15) / 15).toFloat()
                sstart = 2 / 3f
                cend = 2f
            }
            attention <= 45 -> {
                toolLevel = 3
                progress = ((attention - 30) / 15).toFloat()
            }
            attention <= 60 -> {
                toolLevel = 4
                progress = ((attention - 45) / 15).toFloat()
            }
            else -> {
                toolLevel = 5
                progress = ((attention - 60) / 40).toFloat()
                sstart = 5 / 8f
                cend = 5f
            }
        }
        val speedRatio:Float = 40 / (d / (sstart + progress * (cend - sstart)))
        Log.i(logTag, "speed:$speedRatio")
        tool_view.speed = speedRatio
        // A level change plays the switch mask, whose end restarts the tool after the swap. The
        // same level replays the tool directly unless the session is paused.
        if (oldToolLevel != toolLevel) {
            switch_mask.visibility = View.VISIBLE
            switch_mask.playAnimation()
        } else {
            if (!isPause) {
                tool_view.playAnimation()
            }
        }

    }
}
