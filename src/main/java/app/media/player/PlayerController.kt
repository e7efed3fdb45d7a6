/*
 * Wraps one AliyunVodPlayer and republishes its callbacks as RxJava streams. prepare starts an
 * async load and signals buffering. The prepared callback may seek, and then updateState starts or
 * pauses playback according to the background flag; setInBackground and setSurface2 re-run the
 * same check. Error and completion also emit on playStateChange, a content-free signal whose
 * subscribers read isPlaying. release2 disposes the subscriptions handed out by the observe
 * methods.
 */
package app.media.player

import android.net.Uri
import android.view.Surface
import app.context.AppUtils2
import com.aliyun.vodplayer.media.AliyunLocalSource
import com.aliyun.vodplayer.media.AliyunVodPlayer
import com.aliyun.vodplayer.media.IAliyunVodPlayer
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.CompositeDisposable

class PlayerController {
    /**
     * This is lazy, but the init block registers listeners on it, so the player is created
     * together with the controller.
     */
    private val player by lazy {
        AliyunVodPlayer(AppUtils2.getApplication()).apply {
            setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        }
    }
    private val disposables = CompositeDisposable()
    private val playStateChange = PublishSubject.create<Int>()
    private var source: AliyunLocalSource? = null
    private var surfaceAttached = false
    private var inBackground = false
    private var circlePlay = false
    private val buffering = PublishSubject.create<Boolean>()
    private val complete = PublishSubject.create<Int>()
    private val error = PublishSubject.create<Throwable>()
    private val ready = PublishSubject.create<Int>()
    private var seekPending: Boolean = false
    private var seekPosition: Int = 0
    val bufferingPosition2: Long get() = player.bufferingPosition
    val currentPosition2: Long get() = player.currentPosition
    val duration2: Long get() = player.duration
    val videoHeight2: Int get() = player.videoHeight
    val videoWidth2: Int get() = player.videoWidth

    init {
        //添加事件回调
        player.setOnPreparedListener { handlePrepared() }
        player.setOnErrorListener { what, extra, msg -> handleError(what, extra, msg) }
        player.setOnCompletionListener { handleCompletion() }
    }

    private fun handleCompletion() {
        complete.onNext(0)
        playStateChange.onNext(0)
    }

    private fun handleError(what: Int, extra: Int, msg: String) {
        error.onNext(PlayerError(what, extra, msg))
        playStateChange.onNext(0)
    }

    private fun handlePrepared() {
        // When a seek is pending, the saved position is applied before playback starts. In both
        // branches ready fires and buffering ends.
        if (seekPending == false) {
            updateState()
        } else {
            player.seekTo(seekPosition)
            updateState()
        }
        ready.onNext(0)
        buffering.onNext(false)
    }

    private fun updateState() {
        // In the background the player pauses; otherwise a prepared or paused player plays.
        val background = inBackground
        if (background && isPlaying) {
            player.pause()
        } else if (!background && (player.playerState == IAliyunVodPlayer.PlayerState.Prepared || player.playerState == IAliyunVodPlayer.PlayerState.Paused)) {
            player.start()
        }
    }

    /**
     * Each subscriber's disposable is kept so that release2 can cancel it. A PublishSubject
     * delivers only the events emitted after subscribing.
     */
    fun observeBuffering(): Observable<Boolean> = buffering.doOnSubscribe { disposables.add(it) }
    fun observeComplete(): Observable<Int> = complete.doOnSubscribe { disposables.add(it) }
    fun observeError(): Observable<Throwable> = error.doOnSubscribe { disposables.add(it) }
    fun observePlayState(): Observable<Int> = playStateChange.doOnSubscribe { disposables.add(it) }
    fun observeReady(): Observable<Int> = ready.doOnSubscribe { disposables.add(it) }
    val isCirclePlay get() = circlePlay
    fun setCirclePlay2(value: Boolean) {
        circlePlay = value
        player.setCirclePlay(value)
    }
    fun setInBackground(value: Boolean) {
        // Going to the foreground first pauses a playing player; updateState then sees Paused and
        // starts it, so playback resumes. Going to the background leaves the pause to updateState.
        if (value) inBackground = value else {
            inBackground = value
            when {
                isPlaying -> {
                    player.pause()
                }
            }
        }
        updateState()
        playStateChange.onNext(0)
    }

    val isInBackground get() = inBackground
    val isPlaying get() = player.playerState == IAliyunVodPlayer.PlayerState.Started
    /**
     * Wraps the URI string as a local source, and playback begins only after the prepared
     * callback.
     */
    fun prepare(uri: Uri) {
        val builder = AliyunLocalSource.AliyunLocalSourceBuilder()
        builder.setSource(uri.toString())
        val localSource =builder.build()
        source = localSource
        player.prepareAsync(localSource)
        buffering.onNext(true)
    }

    fun setPlaySpeed2(speed: Float): Float {
        // Clamps the speed to 0.5..2, so 3 becomes 2 and 0.3 becomes 0.5. Callers get back the
        // speed that was actually set.
        val appliedSpeed = if (speed > 2) 2f else if (speed < .5f) .5f else speed
        player.setPlaySpeed(appliedSpeed)
        return appliedSpeed
    }

    fun setPreloadTime(time: Long) {
    }

    fun setPreloadSize(size: Int) {
    }

    fun setSurface2(surface: Surface?) {
        surfaceAttached = surface != null
        player.setSurface(surface)
        updateState()
    }

    /**
     * Maps 0..1 to an integer from 0 to 100, so 0.456 rounds to 46.
     */
    fun setVolume2(zeroToOne: Float) = player.setVolume((Math.round(100* zeroToOne)))
    fun release2() {
        surfaceAttached = false
        // clear disposes every subscription taken through the observe methods and leaves the
        // container usable.
        player.release()
        disposables.clear()
    }

    /**
     * Carries the player's what and extra codes, with msg as the exception message, and is emitted
     * through observeError.
     */
    class PlayerError(
            val errorWhat: Int,
            val errorExtra: Int,
            msg: String
    ) : Exception(msg)
}
