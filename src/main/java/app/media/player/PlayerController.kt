package app.media.player

import android.net.Uri
import android.view.Surface
import app.context.AppUtils2
import com.aliyun.vodplayer.media.AliyunLocalSource
import com.aliyun.vodplayer.media.AliyunVodPlayer
import com.aliyun.vodplayer.media.IAliyunVodPlayer
import f.a.b0
import f.a.f1.e_2
import f.a.u0.b

class PlayerController {
    /**
     * Created on first use; init touches it, so construction already creates the player and
     * applies crop-to-fit scaling.
     */
    private val player by lazy {
        AliyunVodPlayer(AppUtils2.getApplication()).apply {
            setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        }
    }
    private val disposables = b()
    private val playStateChange = e_2.s8<Int>()
    private var source: AliyunLocalSource? = null
    private var surfaceAttached = false
    private var inBackground = false
    private var circlePlay = false
    private val buffering = e_2.s8<Boolean>()
    private val complete = e_2.s8<Int>()
    private val error = e_2.s8<Throwable>()
    private val ready = e_2.s8<Int>()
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

    /**
     * Completion and error both also emit on playStateChange.
     */
    private fun handleCompletion() {
        complete.i(0)
        playStateChange.i(0)
    }

    private fun handleError(what: Int, extra: Int, msg: String) {
        error.i(PlayerError(what, extra, msg))
        playStateChange.i(0)
    }

    /**
     * A pending seek is applied before ready is emitted, so ready observers see the seek position.
     */
    private fun handlePrepared() {
        if (seekPending == false) {
            updateState()
        } else {
            player.seekTo(seekPosition)
            updateState()
        }
        ready.i(0)
        // Clears the buffering flag that prepare raised.
        buffering.i(false)
    }

    private fun updateState() {
        // Reads the background flag; no state change is applied
        val background = inBackground
    }

    fun observeBuffering(): b0<Boolean> = buffering.d2{ disposables.b(it) }
    fun observeComplete(): b0<Int> = complete.d2{disposables.b(it)}
    fun observeError(): b0<Throwable> = error.d2{disposables.b(it)}
    fun observePlayState(): b0<Int> = playStateChange.d2 { disposables.b(it) }
    fun observeReady(): b0<Int> = ready.d2{disposables.b(it)}
    val isCirclePlay get() = circlePlay
    fun setCirclePlay2(value: Boolean) {
        circlePlay = value
        player.setCirclePlay(value)
    }
    fun setInBackground(value: Boolean) {
        if (value) inBackground = value else {
            inBackground = value
            when {
                isPlaying -> {
                    player.pause()
                }
            }
        }
        // Emitted whichever value is set.
        playStateChange.i(0)
    }

    val isInBackground get() = inBackground
    /**
     * Only the Started state counts; paused, prepared or stopped players report false.
     */
    val isPlaying get() = player.playerState == IAliyunVodPlayer.PlayerState.Started
    fun prepare(uri: Uri) {
        val builder = AliyunLocalSource.AliyunLocalSourceBuilder()
        builder.setSource(uri.toString())
        val localSource =builder.build()
        source = localSource
        player.prepareAsync(localSource)
        // Raised after prepareAsync returns; handlePrepared clears it once preparation finishes.
        buffering.i(true)
    }

    fun setPlaySpeed2(speed: Float): Float {
        // Clamped to [0.5, 2]: 3 becomes 2 and 0.2 becomes 0.5; callers get the applied value
        // back.
        val r_s = if (speed > 2) 2f else if (speed < .5f) .5f else speed
        player.setPlaySpeed(r_s)
        return r_s
    }

    fun setPreloadTime(time: Long) {
    }

    fun setPreloadSize(size: Int) {
    }

    fun setSurface2(surface: Surface?) {
        // Null detaches the surface and clears the flag.
        surfaceAttached = surface != null
        player.setSurface(surface)
        updateState()
    }

    /**
     * Maps 0..1 onto the player's integer scale: 0.456 becomes 46.
     */
    fun setVolume2(zeroToOne: Float) = player.setVolume((Math.round(100* zeroToOne)))
    fun release2() {
        surfaceAttached = false
        player.release()
        disposables.f()
    }

    class PlayerError(
            val errorWhat: Int,
            val errorExtra: Int,
            msg: String
    ) : Exception(msg)
}
