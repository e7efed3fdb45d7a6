package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.android.ui.DensityUtils
import app.context.AppUtils2
import app.domain.repository.TrainPlanRepository
import app.focus.attention.HeadbandController
import app.focus.attention.HeadbandSession
import app.focus.attention.TrainStateDelegate
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.bindHighAttentionReward
import app.focus.attention.launchWhileStarted
import app.focus.attention.observeTaskState
import app.headband.HeadbandManager
import app.observable.ValueHolder
import app.train.neuralfeedback.bindLeftAttentionValue
import app.train.neuralfeedback.bindRightAttentionValue
import app.train.racecar.CarInfo
import app.train.racecar.Edge
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The new race: the player's car runs at a speed set by headband attention, the left car follows
 * attention with a lag and the right car drifts on its own. The race is over once the player's car
 * has covered [totalDistance].
 */
class NewRacingCarViewModel(trainPlanRepository: TrainPlanRepository) :
    TrainTaskViewModel(trainPlanRepository), HeadbandController by TrainStateDelegate() {

    /**
     * The stage picked for this train item, 1 to 7; it chooses the track art and coins per row.
     */
    val selectedStage: Int by lazy {
        (trainPlanRepository.currentTrainItem?.selectedStage ?: 1).coerceIn(1, 7)
    }

    /**
     * The track's bends, as distances where the lanes shift sideways. The placeholder track is
     * straight, so there are none.
     */
    val trackPoints: List<Edge> = emptyList()

    /**
     * Race length in px: a full round at the speed of attention 50.
     */
    val totalDistance: Int by lazy {
        (speedAt(50.0) * roundDuration / 1000f).toInt()
    }

    var carInfo = CarInfo(0f, 0f, 0f)
        private set
    private val carInfoData = MutableLiveData(carInfo)
    val carInfoLive: LiveData<CarInfo> get() = carInfoData

    private val attentionData = MutableLiveData<Float>()
    val attentionLive: LiveData<Float> get() = attentionData

    private val continueAttentionData = MutableLiveData<Float>()

    /**
     * Attention smoothed over the last seconds, for the dashboard.
     */
    val continueAttentionLive: LiveData<Float> get() = continueAttentionData

    /**
     * Coins won so far; each reward adds [eachCoin], one row of coins on the track.
     */
    val animateCoin = ValueHolder(0)
    val eachCoin = 10

    private val leadingValue = ValueHolder(50.0)
    private val leftValue = ValueHolder(50.0)
    private val rightValue = ValueHolder(50.0)

    init {
        bindSession()
        attach(this)
        bindLeftAttentionValue(leftValue, leadingValue)
        bindRightAttentionValue(rightValue)
        observeAttention()
        bindHighAttentionReward {
            animateCoin.set(animateCoin.get() + eachCoin)
        }
        launchWhileStarted {
            viewModelScope.launch {
                var last = System.currentTimeMillis()
                while (isActive) {
                    delay(FRAME_MILLIS)
                    val now = System.currentTimeMillis()
                    move((now - last) / 1000f)
                    last = now
                }
            }
        }
    }

    private fun observeAttention() {
        val attentionDisposable = CompositeDisposable()
        observeTaskState {
            if (it == HeadbandSession.SessionState.Started) {
                HeadbandManager.instance.attentionFlow.subscribe { value ->
                    leadingValue.set(value)
                    attentionData.postValue(value.toFloat())
                    val smoothed = continueAttentionData.value ?: value.toFloat()
                    continueAttentionData.postValue(smoothed + (value.toFloat() - smoothed) * SMOOTHING)
                }.let { d -> attentionDisposable.add(d) }
            } else {
                attentionDisposable.clear()
            }
        }
    }

    private fun move(seconds: Float) {
        carInfo = CarInfo(
            carInfo.mainCarDistance + speedAt(leadingValue.get()) * seconds,
            carInfo.leftCarDistance + speedAt(leftValue.get()) * seconds,
            carInfo.rightCarDistance + speedAt(rightValue.get()) * seconds
        )
        carInfoData.value = carInfo
    }

    /**
     * px per second: 60dp/s at attention 0 up to 180dp/s at attention 100.
     */
    private fun speedAt(attention: Double): Float =
        DensityUtils.dpToPx(AppUtils2.application, 60f + 1.2f * attention.toFloat().coerceIn(0f, 100f))

    /**
     * Ends the race once the car is over the line.
     */
    fun finish() {
        release()
    }

    private companion object {
        const val FRAME_MILLIS = 32L
        const val SMOOTHING = 0.2f
    }
}
