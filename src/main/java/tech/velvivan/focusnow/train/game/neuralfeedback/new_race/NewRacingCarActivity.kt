/*
 * Runs a racing game screen in which a main car and two side cars move by distances that the view
 * model publishes through carInfoLive. Each distance update scrolls a looping background, shifts
 * the cars sideways at track edges, places the side cars vertically against the main car and
 * updates a progress bar. Coin rewards arrive as running totals from animateCoin and are laid out
 * as rows of coin views just above the visible part of fl. A row is collected with a shrink
 * animation once the main car's distance reaches it. Session state starts, pauses and finishes the
 * cars, and on Done it uploads a report and shows a reward dialog. The sound manager instance is
 * created in onCreate before anything uses it and is destroyed in onDestroy.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import app.log.LogUtil
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_new_racing_car.*
import kotlinx.android.synthetic.main.vertical_scroll_item.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.jessyan.autosize.internal.CustomAdapt
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.adapter.SimpleListAdapter
import tech.velvivan.focusnow.R
import app.util.EventTracker
import app.di.UserSession
import app.focus.attention.HeadbandSession
import app.focus.attention.bindTaskToLifecycle
import app.focus.attention.isTaskStarted
import app.focus.attention.observeTaskState
import app.focus.attention.openTrainReport
import app.focus.attention.uploadReport
import app.train.racecar.RacecarSoundManager
import app.domain.repository.UserRepository
import tech.velvivan.focusnow.train.game.challenge.FocusBaseGameActivity
import app.android.ui.addTo as disposeBy
import app.android.ui.dpToPx
import app.android.ui.dpToPxF
import app.android.ui.screenWidth
import java.util.ArrayDeque
import java.util.LinkedList
import kotlin.math.roundToInt

/**
 * Screen sizing is adapted through CustomAdapt. Most per-stage choices key off
 * mViewModel.selectedStage, which picks the backgrounds, the overlay layout, how many coins go in
 * a row and the sound points.
 */
class NewRacingCarActivity: FocusBaseGameActivity(), CustomAdapt {
    /**
     * Overlay layout for stages 2 to 7. Any other stage gives 0, which onCreate reads as "no
     * overlay" and leaves the ViewStub uninflated.
     */
    private val bgCoverList: Int by lazy {
        when (mViewModel.selectedStage) {
            2 -> R.layout.new_racing_car_layout2
            3 -> R.layout.new_racing_car_layout3
            4 -> R.layout.new_racing_car_layout4
            5 -> R.layout.new_racing_car_layout5
            6 -> R.layout.new_racing_car_layout6
            7 -> R.layout.new_racing_car_layout7
            else -> 0
        }
    }
    /**
     * Holds the animateCoin subscription so that onDestroy can clear it.
     */
    private val compositeDisposable = CompositeDisposable()

    private val mViewModel: NewRacingCarViewModel by viewModel()
    /**
     * Sixteen background drawables per stage. Stages 1 to 6 each have their own set, and every
     * other value, including 7, falls through to the stage 7 set.
     */
    private val bgList: List<Int> by lazy {
        when (mViewModel.selectedStage) {
            1 -> listOf(
                R.drawable.bg_new_car11,
                R.drawable.bg_new_car12,
                R.drawable.bg_new_car13,
                R.drawable.bg_new_car14,
                R.drawable.bg_new_car15,
                R.drawable.bg_new_car16,
                R.drawable.bg_new_car17,
                R.drawable.bg_new_car18,
                R.drawable.bg_new_car19,
                R.drawable.bg_new_car110,
                R.drawable.bg_new_car111,
                R.drawable.bg_new_car112,
                R.drawable.bg_new_car113,
                R.drawable.bg_new_car114,
                R.drawable.bg_new_car115,
                R.drawable.bg_new_car116
            )
            2 -> listOf(
                R.drawable.bg_new_car21,
                R.drawable.bg_new_car22,
                R.drawable.bg_new_car23,
                R.drawable.bg_new_car24,
                R.drawable.bg_new_car25,
                R.drawable.bg_new_car26,
                R.drawable.bg_new_car27,
                R.drawable.bg_new_car28,
                R.drawable.bg_new_car29,
                R.drawable.bg_new_car210,
                R.drawable.bg_new_car211,
                R.drawable.bg_new_car212,
                R.drawable.bg_new_car213,
                R.drawable.bg_new_car214,
                R.drawable.bg_new_car215,
                R.drawable.bg_new_car216
            )
            3 -> listOf(
                R.drawable.bg_new_car31,
                R.drawable.bg_new_car32,
                R.drawable.bg_new_car33,
                R.drawable.bg_new_car34,
                R.drawable.bg_new_car35,
                R.drawable.bg_new_car36,
                R.drawable.bg_new_car37,
                R.drawable.bg_new_car38,
                R.drawable.bg_new_car39,
                R.drawable.bg_new_car310,
                R.drawable.bg_new_car311,
                R.drawable.bg_new_car312,
                R.drawable.bg_new_car313,
                R.drawable.bg_new_car314,
                R.drawable.bg_new_car315,
                R.drawable.bg_new_car316
            )
            4 -> listOf(
                R.drawable.bg_new_car41,
                R.drawable.bg_new_car42,
                R.drawable.bg_new_car43,
                R.drawable.bg_new_car44,
                R.drawable.bg_new_car45,
                R.drawable.bg_new_car46,
                R.drawable.bg_new_car47,
                R.drawable.bg_new_car48,
                R.drawable.bg_new_car49,
                R.drawable.bg_new_car410,
                R.drawable.bg_new_car411,
                R.drawable.bg_new_car412,
                R.drawable.bg_new_car413,
                R.drawable.bg_new_car414,
                R.drawable.bg_new_car415,
                R.drawable.bg_new_car416
            )
            5 -> listOf(
                R.drawable.bg_new_car51,
                R.drawable.bg_new_car52,
                R.drawable.bg_new_car53,
                R.drawable.bg_new_car54,
                R.drawable.bg_new_car55,
                R.drawable.bg_new_car56,
                R.drawable.bg_new_car57,
                R.drawable.bg_new_car58,
                R.drawable.bg_new_car59,
                R.drawable.bg_new_car510,
                R.drawable.bg_new_car511,
                R.drawable.bg_new_car512,
                R.drawable.bg_new_car513,
                R.drawable.bg_new_car514,
                R.drawable.bg_new_car515,
                R.drawable.bg_new_car516
            )
            6 -> listOf(
                R.drawable.bg_new_car61,
                R.drawable.bg_new_car62,
                R.drawable.bg_new_car63,
                R.drawable.bg_new_car64,
                R.drawable.bg_new_car65,
                R.drawable.bg_new_car66,
                R.drawable.bg_new_car67,
                R.drawable.bg_new_car68,
                R.drawable.bg_new_car69,
                R.drawable.bg_new_car610,
                R.drawable.bg_new_car611,
                R.drawable.bg_new_car612,
                R.drawable.bg_new_car613,
                R.drawable.bg_new_car614,
                R.drawable.bg_new_car615,
                R.drawable.bg_new_car616
            )
            else -> listOf(
                R.drawable.bg_new_car71,
                R.drawable.bg_new_car72,
                R.drawable.bg_new_car73,
                R.drawable.bg_new_car74,
                R.drawable.bg_new_car75,
                R.drawable.bg_new_car76,
                R.drawable.bg_new_car77,
                R.drawable.bg_new_car78,
                R.drawable.bg_new_car79,
                R.drawable.bg_new_car710,
                R.drawable.bg_new_car711,
                R.drawable.bg_new_car712,
                R.drawable.bg_new_car713,
                R.drawable.bg_new_car714,
                R.drawable.bg_new_car715,
                R.drawable.bg_new_car716
            )
        }
    }
    /**
     * Length of one repeating stretch of track, 4000dp in pixels. Edge tracking, the sound points
     * and the container scroll all wrap by this length, and onCreate also scrolls the background
     * by it.
     */
    private val mapDistance: Int by lazy {
        dpToPx(this, 4000f)
    }

    /**
     * Queue of coin rows in the order they were spawned. Each row pairs the distance at which it
     * is collected with its views, and each update checks only the head of the queue.
     */
    private val coinViews: LinkedList<Pair<Float, List<View>>> by lazy {
        LinkedList<Pair<Float, List<View>>>()
    }
    /**
     * Scratch buffer that showReward refills on every call. A copy of it is stored in coinViews,
     * so clearing it on the next call leaves the stored rows intact.
     */
    private val mutableListView = ArrayDeque<View>()

    /**
     * Resting y of the main car after the intro animation. Near the finish the car moves up from
     * this position.
     */
    private var carInitY = 0f

    /**
     * Appends all the given views and returns the same deque, so several coins of a row can be
     * added in one call.
     */
    private fun ArrayDeque<View>.addCoins(vararg view: View): ArrayDeque<View> {
        addAll(view)
        return this
    }

    /**
     * Builds one coin ImageView whose x comes from marginLeft and whose height comes from the
     * current distance.
     */
    private fun coinView(marginLeft: Float, marginTop: Float = 0f): View {
        return ImageView(this).apply {
            setImageResource(R.drawable.focus_ic_coin)
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                // The coin's start margin is moved 11.5dp left of the requested x.
                marginStart = (marginLeft - dpToPx(this@NewRacingCarActivity, 11.5f)).roundToInt()
            }
            // fl is scrolled to -mainCarDistance, so this translation puts the coin 23dp plus
            // marginTop above the top visible edge. The coin then scrolls into view as the car
            // advances.
            translationY =
                -(mViewModel.carInfo.mainCarDistance + dpToPxF(this@NewRacingCarActivity, 23f)) - marginTop
        }
    }

    // Lays out one row of coins per reward unit around the lane centre, stacked upwards.
    private fun showReward(coin: Int) {
        // 175dp is halved to 87.5dp.
        val halfCarWidth = dpToPxF(this, 175f) / 2f
        // Midpoint between 87.5dp and 287.5dp, so 87.5 + 100 = 187.5dp. Every row is centred on
        // this x.
        val offset = halfCarWidth + (dpToPxF(this, 287.5f) - halfCarWidth) / 2
        // Coin spacing, 35dp, used both between coins in a row and between rows.
        val coinOffset = dpToPxF(this, 35f)
        val stage = mViewModel.selectedStage
        // Each call builds a fresh batch of coins, so the buffer is emptied first.
        mutableListView.clear()
        when (stage) {
            // Stage n puts n coins in each row, spaced 35dp apart and symmetric about offset.
            // There is one row per reward unit, and each row sits 35dp above the one before it. A
            // coin value of 0 or less gives an empty range, so no views are added.
            1 -> (1..coin).forEach { i ->
                val extraTranslationY = (i - 1) * coinOffset
                mutableListView.addCoins(coinView(offset, extraTranslationY))
            }
            // Two coins at offset ±17.5dp.
            2 -> (1..coin).forEach { i ->
                val extraTranslationY = (i - 1) * coinOffset
                val xOffset = coinOffset / 2f
                mutableListView.addCoins(
                    coinView(offset - xOffset, extraTranslationY),
                    coinView(offset + xOffset, extraTranslationY)
                )
            }
            // Three coins at offset, and at offset ±35dp.
            3 -> (1..coin).forEach { i ->
                val extraTranslationY = (i - 1) * coinOffset
                mutableListView.addCoins(
                    coinView(offset, extraTranslationY),
                    coinView(offset - coinOffset, extraTranslationY),
                    coinView(offset + coinOffset, extraTranslationY)
                )
            }
            // Example for coin = 2: eight views at offset ±17.5dp and ±52.5dp, with the second row
            // 35dp above the first.
            4 -> (1..coin).forEach { i ->
                val extraTranslationY = (i - 1) * coinOffset
                val mOffset = coinOffset / 2f
                val mOffset2 = 3 * coinOffset / 2f
                mutableListView.addCoins(
                    coinView(offset - mOffset, extraTranslationY),
                    coinView(offset + mOffset, extraTranslationY),
                    coinView(offset - mOffset2, extraTranslationY),
                    coinView(offset + mOffset2, extraTranslationY)
                )
            }
            // Five coins at 0, ±35dp and ±70dp from offset.
            5 -> (1..coin).forEach { i ->
                val extraTranslationY = (i - 1) * coinOffset
                val mOffset = coinOffset * 2
                mutableListView.addCoins(
                    coinView(offset, extraTranslationY),
                    coinView(offset - coinOffset, extraTranslationY),
                    coinView(offset + coinOffset, extraTranslationY),
                    coinView(offset - mOffset, extraTranslationY),
                    coinView(offset + mOffset, extraTranslationY)
                )
            }
            // Six coins at ±17.5dp, ±52.5dp and ±87.5dp from offset.
            6 -> (1..coin).forEach { i ->
                val extraTranslationY = (i - 1) * coinOffset
                val mOffset = coinOffset / 2f
                val mOffset2 = 3 * coinOffset / 2f
                val mOffset3 = 5 * coinOffset / 2f
                mutableListView.addCoins(
                    coinView(offset - mOffset, extraTranslationY),
                    coinView(offset + mOffset, extraTranslationY),
                    coinView(offset - mOffset2, extraTranslationY),
                    coinView(offset + mOffset2, extraTranslationY),
                    coinView(offset - mOffset3, extraTranslationY),
                    coinView(offset + mOffset3, extraTranslationY)
                )
            }
            // Seven coins at 0, ±35dp, ±70dp and ±105dp from offset.
            7 -> (1..coin).forEach { i ->
                val extraTranslationY = (i - 1) * coinOffset
                val mOffset = coinOffset * 2
                val mOffset2 = 3 * coinOffset
                mutableListView.addCoins(
                    coinView(offset, extraTranslationY),
                    coinView(offset - coinOffset, extraTranslationY),
                    coinView(offset + coinOffset, extraTranslationY),
                    coinView(offset - mOffset, extraTranslationY),
                    coinView(offset + mOffset, extraTranslationY),
                    coinView(offset - mOffset2, extraTranslationY),
                    coinView(offset + mOffset2, extraTranslationY)
                )
            }
            else -> emptyList<View>()
        }
        // All rows of this reward are added to fl, the scrolled layer.
        mutableListView.forEach {
            fl.addView(it)
        }
        // A batch is queued only when it has views. Its key is the current distance plus car.y, so
        // it is collected after the view has scrolled about car.y (less 30dp) further, which is
        // roughly when the coins reach the car.
        if (mutableListView.isNotEmpty()) {
            coinViews.add(mViewModel.carInfo.mainCarDistance + car.y to mutableListView.toList())
        }
    }

    /**
     * Sets the side cars' starting x, then keeps all three cars following the sideways shifts
     * listed in trackPoints.
     */
    private fun setupCarX() {
        val list = mViewModel.trackPoints
        // The lane is 200dp wide and centred on the screen. With a 375dp screen it runs from
        // 87.5dp to 287.5dp.
        val leftLaneX = (screenWidth(this) - dpToPx(this, 200f)) / 2f
        val rightLaneX = screenWidth(this) - leftLaneX
        // Car widths are only known after layout, so the side cars are placed just before the
        // first draw.
        left_car.doOnPreDraw {
            // The lane is split into quarters of 50dp. The left car is centred one quarter in and
            // the right car three quarters in.
            val unitWidth = (rightLaneX - leftLaneX) / 4f
            findViewById<LeftCarView>(R.id.left_car).x =
                leftLaneX + unitWidth - findViewById<LeftCarView>(R.id.left_car).width.toFloat() / 2f
            findViewById<RightCarView>(R.id.right_car).x =
                unitWidth * 3 + leftLaneX - findViewById<RightCarView>(R.id.right_car).width.toFloat() / 2f
        }

        // Lap counters, one per car. Each counts how many times that car's edge index has wrapped
        // back to 0, and each lap adds one mapDistance to the edge distances.
        var leftSize = 0
        var rightSize = 0
        var mainSize = 0

        // Each car keeps its own next edge. All three start at the first point, and an empty list
        // disables edge tracking.
        var firstEdge = if (list.isNotEmpty()) list[0] else null
        var nextLeftEdge = firstEdge
        var nextRightEdge = firstEdge

        // Each car shifts sideways when it reaches the next track edge; the track repeats every mapDistance.
        mViewModel.carInfoLive.observe(this, { carInfo ->
            if (firstEdge != null && carInfo.mainCarDistance + dpToPxF(
                    this@NewRacingCarActivity,
                    340f
                ) >= firstEdge!!.distance + mainSize * mapDistance
            ) {
                LogUtil.d("edge $firstEdge index ${list.indexOf(firstEdge)}")
                findViewById<NewRacingCarView>(R.id.car).animate()
                    .x(findViewById<NewRacingCarView>(R.id.car).x + (firstEdge!!.leftChange + firstEdge!!.rightChange) / 2f)
                    .setDuration(500).start()
                // Moves to the next edge and wraps to the start of the list. Each car handles at
                // most one edge per update, so a large jump is caught up over the following
                // updates.
                val newIndex = (list.indexOf(firstEdge) + 1) % list.size
                if (newIndex == 0) mainSize++
                firstEdge = list[newIndex]
            }
            // The trigger is the same as for the main car: distance plus 340dp against the edge
            // distance plus laps times mapDistance.
            if (nextLeftEdge != null && carInfo.leftCarDistance + dpToPxF(
                    this@NewRacingCarActivity,
                    340f
                ) >= nextLeftEdge!!.distance + leftSize * mapDistance
            ) {
                // The left car follows the point a quarter of the way from leftChange to
                // rightChange. With leftChange -40 and rightChange 40 it moves by -20, while the
                // main car moves by the average, 0.
                findViewById<LeftCarView>(R.id.left_car).animate()
                    .x(findViewById<LeftCarView>(R.id.left_car).x + (nextLeftEdge!!.rightChange - nextLeftEdge!!.leftChange) / 4f + nextLeftEdge!!.leftChange)
                    .setDuration(500).start()
                val newIndex = (list.indexOf(nextLeftEdge) + 1) % list.size
                if (newIndex == 0) leftSize++
                nextLeftEdge = list[newIndex]
            }
            if (nextRightEdge != null && carInfo.rightCarDistance + dpToPxF(
                    this@NewRacingCarActivity,
                    340f
                ) >= nextRightEdge!!.distance + rightSize * mapDistance
            ) {
                // The right car follows the three-quarter point. With the same example it moves by
                // +20.
                findViewById<RightCarView>(R.id.right_car).animate()
                    .x(findViewById<RightCarView>(R.id.right_car).x + (nextRightEdge!!.rightChange - nextRightEdge!!.leftChange) / 4f * 3f + nextRightEdge!!.leftChange)
                    .setDuration(500).start()
                val newIndex = (list.indexOf(nextRightEdge) + 1) % list.size
                if (newIndex == 0) rightSize++
                nextRightEdge = list[newIndex]
            }
        })
    }

    /**
     * Plays the water sound once per lap at fixed distances. Only stage 1 has a sound point
     * (2963dp), so no other stage registers an observer.
     */
    private fun setupCarSound() {
        val soundPoints = when (mViewModel.selectedStage) {
            1 -> listOf(dpToPxF(this, 2963f))
            else -> emptyList()
        }
        if (soundPoints.isNotEmpty()) {
            var circleSize = 0
            var listIndex = 0
            mViewModel.carInfoLive.observe(this, { carInfo ->
                val distanceY = carInfo.mainCarDistance + dpToPxF(this@NewRacingCarActivity, 340f)
                // Uses the same 340dp look-ahead as the edge tracking. For stage 1 the sound fires
                // at 2963dp, then at 6963dp, and so on.
                if (distanceY >= (circleSize * mapDistance + soundPoints[listIndex])) {
                    RacecarSoundManager.requireInstance().playWater()
                    // With a single point, the index wraps to 0 after every play, so the lap count
                    // goes up each time.
                    listIndex = (listIndex + 1) % soundPoints.size
                    if (listIndex == 0) circleSize++
                }
            })
        }
    }

    /**
     * Loads the two bitmaps for the progress bar, the avatar into mainBitmap2 and the division
     * icon into mainBitmap1. Any exception is logged and the bitmaps are left as they were.
     */
    private suspend fun setCarProgressMainBitmap() {
        val userRepository = get<UserRepository>()
        try {
            // The division icon comes from the repository result. The avatar, by contrast, comes
            // from UserSession, and when UserSession has no user info no avatar load is started.
            val userInfo = userRepository.getUserInfo()
            UserSession.getUserInfo()?.let {
                Glide.with(this@NewRacingCarActivity)
                    .asBitmap()
                    .apply {
                        // A blank or null avatar falls back to the bundled default image. The
                        // avatar is cropped to a circle at 23dp square.
                        if (it.avatar.isNullOrBlank()) {
                            load(R.drawable.focus_ic_default_avatar)
                        } else {
                            load(it.avatar)
                        }
                    }
                    .apply(RequestOptions().circleCrop())
                    .into(object : CustomTarget<Bitmap>(
                        dpToPx(
                            this@NewRacingCarActivity,
                            23f
                        ), dpToPx(this@NewRacingCarActivity, 23f)
                    ) {
                        // Clears the bitmap when Glide releases the resource, so the progress view
                        // does not keep a recycled bitmap.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            car_progress.mainBitmap2 = (null)
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            car_progress.mainBitmap2 = (resource)
                        }
                    })
            }
            // The division icon is decoded at 34dp by 25.5dp.
            Glide.with(this@NewRacingCarActivity)
                .asBitmap()
                .load(userInfo?.division?.icon)
                .into(object : CustomTarget<Bitmap>(
                    dpToPx(this@NewRacingCarActivity, 34f),
                    dpToPx(this@NewRacingCarActivity, 25.5f)
                ) {
                    override fun onLoadCleared(placeholder: Drawable?) {
                        car_progress.mainBitmap1 = (null)
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        car_progress.mainBitmap1 = (resource)
                    }
                })
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    override fun onBackPressed() = onBack(mViewModel)

    /**
     * Builds the screen and wires every observer. The order matters: the sound manager is created
     * before bindTask and before the observers that play sounds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_racing_car)
        RacecarSoundManager.createInstance()
        RacecarSoundManager.requireInstance().bindTask(mViewModel)
        // The overlay layout is inflated into the stub only for stages that have one.
        if (bgCoverList > 0)
            findViewById<ViewStub>(R.id.stub).apply {
                layoutResource = bgCoverList
                inflate()
            }
        val rv_bg = findViewById<RecyclerView>(R.id.rv_bg)
        // The list is reversed and vertical, so items stack upward from position 0. Prefetching
        // the full set of 16 backgrounds and caching 20 views keeps scrolling from rebinding
        // images.
        LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true).apply {
            isItemPrefetchEnabled = true
            initialPrefetchItemCount = 16
        }.also {
            rv_bg.layoutManager = it
        }
        rv_bg.setItemViewCacheSize(20)
        rv_bg.adapter = NewRacingCarAdapter().apply {
            submitList(bgList)
        }
        // The background only scrolls with the race, never by touch.
        rv_bg.setOnTouchListener { v, event -> true }
        // Ties the session to this activity's lifecycle before the state observer is registered.
        bindTaskToLifecycle(mViewModel)
        mViewModel.observeTaskState { state ->
            when (state) {
                HeadbandSession.SessionState.Started -> {
                    findViewById<NewRacingCarView>(R.id.car).resume()
                    findViewById<LeftCarView>(R.id.left_car).start()
                    findViewById<RightCarView>(R.id.right_car).start()
                }
                HeadbandSession.SessionState.Paused -> {
                    findViewById<NewRacingCarView>(R.id.car).pause()
                    findViewById<LeftCarView>(R.id.left_car).pause()
                    findViewById<RightCarView>(R.id.right_car).pause()
                }
                HeadbandSession.SessionState.Done -> {
                    // When the session is Done, the report is uploaded and a dialog that cannot be
                    // cancelled shows the level and award. Confirming opens the training report
                    // and finishes the activity.
                    uploadReport(lifecycleScope, mViewModel) { activity, result ->
                        val dialog = RewardRacingCarDialog(activity)
                        dialog.setReward(result.level, result.award)
                        dialog.setOnConfirmClicked {
                            activity.openTrainReport(mViewModel, result.id)
                            dialog.dismiss()
                            activity.finish()
                        }
                        dialog.setCancelable(false)
                        EventTracker.track(26)
                        dialog.show()
                    }
                }
                else -> {
                }
            }
        }
        // The side cars sit 19dp lower than the main car. 300dp before the total distance the
        // scrolling stops.
        val extraOffset = dpToPx(this, 19f)
        val finishOffset = dpToPxF(this, 300f)
        var showRaceLine = false
        // Main per-update handler. It scrolls the layers, places the cars, updates progress,
        // triggers the finish and collects coins.
        mViewModel.carInfoLive.observe(this, { carInfo ->
            if (carInfo.mainCarDistance < mViewModel.totalDistance - finishOffset) {
                (rv_bg.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                    0,
                    (-carInfo.mainCarDistance).roundToInt()
                )
                // The container scroll wraps every mapDistance. For example, at 4100dp it is
                // scrolled to -100dp.
                container?.scrollY = (-(carInfo.mainCarDistance % mapDistance)).roundToInt()
                // fl scrolls with the full distance, so the coins and race line in it move with
                // the track.
                fl.scrollY = (-carInfo.mainCarDistance).roundToInt()
            } else {
                // Past the scrolling zone the scenery stops and the car moves up instead. At total
                // minus 300dp it is at carInitY, and at the total distance it is 300dp higher.
                car.y = carInitY + mViewModel.totalDistance - carInfo.mainCarDistance - finishOffset
            }
            // A side car that is ahead of the main car is drawn higher. For example, 50px ahead
            // puts it 50px above the main car's y plus the offset.
            left_car.y = car.y + extraOffset - (carInfo.leftCarDistance - carInfo.mainCarDistance)
            right_car.y = car.y + extraOffset - (carInfo.rightCarDistance - carInfo.mainCarDistance)
            // Progress is distance over the total and is not clamped here. Half the total gives
            // 0.5.
            car_progress.progress = (carInfo.mainCarDistance * 1.0f / mViewModel.totalDistance)
            car_progress.leftCarProgress = (carInfo.leftCarDistance * 1f / mViewModel.totalDistance)
            car_progress.rightCarProgress = (carInfo.rightCarDistance * 1.0f / mViewModel.totalDistance)
            // Set once, after the car passes 1000dp. It puts the race line at the total distance
            // plus 300dp in fl's scrolled coordinates.
            if (!showRaceLine && carInfo.mainCarDistance > dpToPx(this, 1000f)) {
                showRaceLine = true
                race_line.translationY =
                    -mViewModel.totalDistance.toFloat() - dpToPxF(this, 300f)
            }
            // finish is called only while the state is not Done and the total distance has been
            // passed.
            if (mViewModel.state != HeadbandSession.SessionState.Done && carInfo.mainCarDistance > mViewModel.totalDistance) {
                mViewModel.finish()
            }
            val firstPair = coinViews.firstOrNull()
            if (firstPair != null) {
                // The head row is collected once it is within 30dp of its key distance. If the
                // task is not started, the row stays queued and is checked again on the next
                // update.
                if (carInfo.mainCarDistance >= firstPair.first - dpToPxF(this, 30f)) {
                    if (mViewModel.isTaskStarted) {
                        RacecarSoundManager.requireInstance().playCoin()
                        // Collected coins shrink while flying towards the car.
                        firstPair.second.forEachIndexed { index, v ->
                            val initialCarX = car.x
                            // These values are captured at the start so that the update listener
                            // can cancel out later scrolling and car movement.
                            val initialCarY = carInfo.mainCarDistance
                            val initialViewY = v.y
                            // Horizontal distance from the coin to the centre of the car, computed
                            // once.
                            val tx = car.x + car.width / 2f - v.width / 2f - v.x
                            val ty = dpToPxF(this, 90f)
                            v.animate()
                                .scaleX(0f)
                                .scaleY(0f)
                                .setDuration(500)
                                .apply {
                                    // Subtracting the current distance undoes fl's scrolling, so
                                    // the coin keeps its on-screen spot while it moves 90dp down
                                    // and sideways toward the car.
                                    setUpdateListener {
                                        val factor = it.animatedFraction
                                        v.translationX =
                                            car.x - initialCarX + tx * factor
                                        v.translationY =
                                            -mViewModel.carInfo.mainCarDistance + initialCarY + ty * factor + initialViewY
                                    }
                                    withEndAction {
                                        // Only the last coin's end action removes the views, and
                                        // it removes every view of the row at once.
                                        if (index == firstPair.second.size - 1) {
                                            firstPair.second.forEachIndexed { _, emitter ->
                                                fl.removeView(emitter)
                                            }
                                        }
                                    }
                                }.start()
                        }
                        // The row is dequeued right after its animations start, so the next update
                        // checks the following row.
                        coinViews.removeFirst()
                    }
                }
            }
        })

        mViewModel.attentionLive.observe(this, { attention ->
            car.attention = attention
        })
        mViewModel.continueAttentionLive.observe(this, { attentionProgress ->
            dash.attention = attentionProgress
        })

        // animateCoin emits running totals, so only the difference since the last emission becomes
        // rows. With lastCoin 20, a new total of 50 and eachCoin 10, three rows appear. With a
        // total of 45, two rows appear and the remaining 5 are dropped, because lastCoin becomes
        // 45.
        var lastCoin = 0
        mViewModel.animateCoin.getSubject()
            .subscribe {
                showReward((it - lastCoin) / mViewModel.eachCoin)
                lastCoin = it
            }.disposeBy(compositeDisposable)

        // The session starts only when the countdown ends.
        fl_count.showCountDown {
            mViewModel.start()
        }
        // After one second the background is jumped by 4000dp, the same length as mapDistance.
        lifecycleScope.launch {
            delay(1000)
            (rv_bg.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                0,
                -dpToPx(this@NewRacingCarActivity, 4000f)
            )
        }

        // Intro after 500ms, once fl has a height. The cars start at the bottom of fl and slide
        // up.
        lifecycleScope.launch {
            delay(500)
            car.y = fl.height.toFloat()
            left_car.y = car.y + extraOffset
            right_car.y = car.y + extraOffset
            car.visibility = View.VISIBLE
            left_car.visibility = View.VISIBLE
            right_car.visibility = View.VISIBLE
            // The target is taken from race_line's translation at this moment, which is before the
            // update handler moves it past 1000dp.
            val animateToY = fl.height.toFloat() + race_line.translationY
            // The main car rests 19dp above the side cars, which matches the extraOffset used in
            // every later update.
            carInitY = animateToY - extraOffset
            car.animate()
                .y(carInitY)
                .setDuration(1000)
            // The side cars set off 200ms after the main car and take longer, 1500ms and 2000ms,
            // so they arrive in a staggered order.
            delay(200)
            left_car.animate()
                .y(animateToY)
                .setDuration(1500)
            right_car.animate()
                .y(animateToY)
                .setDuration(2000)
        }
        lifecycleScope.launch {
            setCarProgressMainBitmap()
        }
        // The edge and sound observers are registered last, after the main update observer.
        setupCarX()
        setupCarSound()
    }

    /**
     * Clears the coin subscription and releases the sound manager that onCreate created.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
        RacecarSoundManager.destroyInstance()
    }

    /**
     * The layout is scaled against a design width of 375dp.
     */
    override fun getSizeInDp(): Float = 375f

    override fun isBaseOnWidth(): Boolean = true

    // Endless vertical background: positions wrap around the background list.
    inner class NewRacingCarAdapter : SimpleListAdapter<Int>(
        R.layout.vertical_scroll_item,
        onBind = { item ->
            val options: BitmapFactory.Options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeResource(resources, item, options)
            iv.run {
                layoutParams.width = screenWidth(this@NewRacingCarActivity)
                layoutParams.height =
                    (options.outHeight * 1f / options.outWidth * screenWidth(this@NewRacingCarActivity)).toInt()
                Glide.with(this)
                    .load(item)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(this)
            }
        }
    ) {
        // Reports an effectively endless item count so the background can keep scrolling.
        override fun getItemCount(): Int = Int.MAX_VALUE
        // Positions wrap around the real list. With 16 backgrounds, position 17 shows item 1.
        override fun getItem(position: Int): Int {
            return super.getItem(position % super.getItemCount())
        }
    }

    override fun onBackPressed2() {
    }
}
