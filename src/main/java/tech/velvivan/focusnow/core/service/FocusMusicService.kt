/*
 * Plays looping focus and meditation audio from a started service, driven only by intent extras.
 * onStartCommand copies the extras into fields, computes nextSourceSignature and sends the action
 * code to play, pause, stop or volume handling. The main player re-prepares only when
 * nextSourceSignature differs from sourceSignature; otherwise it just resumes. A second player
 * runs the meditation background loop chosen by the same index. A Handler adds one second to the
 * shared playingTime for each tick while the main player is meant to be running.
 */
package tech.velvivan.focusnow.core.service

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import tech.velvivan.focusnow.R

/**
 * Nothing binds to this service because onBind returns null, so callers control it only through
 * start intents that carry KEY_ACTION and the other keys.
 */
class FocusMusicService : Service() {

    /**
     * Main player. Its volume is mirrored in the volume field so that stop can reset both
     * together.
     */
    private var player: SimpleExoPlayer? = null

    private var bandwidthMeter: DefaultBandwidthMeter? = null

    // 外部传入的 播放连接
    private var url: Uri? = null

    // 外部传入的 用于播放哪首音乐
    private var indexOfMusic = 0

    // 是不是第二代冥想音乐（使用外部传入的 url 播放）
    private var isMeditationGen2Music = false

    // 是不是来自 追踪页面 的单首音乐的播放
    private var isTrackMusic = false

    // 是不是来自 DW TAG GAME
    private var isGameBGM = false

    // 每秒累加播放时间
    private lateinit var handler:Handler

    companion object {
        /**
         * Both lists are indexed by the same KEY_INDEX extra. An index must be 0 to 3 for
         * whichever list an action reads, or the lookup throws IndexOutOfBoundsException.
         */
        val TRACK_MUSIC_LIST = arrayListOf(
            R.raw.relax,
            R.raw.rain,
            R.raw.bird_song,
            R.raw.tide
        )
        val TRAIN_MEDITATION_BG_MUSIC_LIST = arrayListOf(
            R.raw.meditation_rain,
            R.raw.meditation_tide,
            R.raw.meditation_bird_song,
            R.raw.meditation_water
        )
        const val KEY_VOLUME = "volume"
        const val KEY_URI = "uri"
        const val KEY_IS_TRAIN_MUSIC = "isTrainMusic"
        const val KEY_IS_TRACK_MUSIC = "isTrackMusic"
        const val KEY_IS_GAME_BGM = "isGameBGM"
        const val KEY_IS_MEDITATION_GEN2 = "isMeditationMusicGen2"
        const val KEY_LOOPING = "looping"
        const val KEY_BG_VOLUME = "bgVolume"
        const val TAG = "TrackMusicService"
        /**
         * These are the values of KEY_ACTION, and 5 has no case. An unmatched code still updates
         * the fields and the main volume, and that includes the 0 that getInt returns when the key
         * is absent.
         */
        const val ACTION_PLAY = 1
        const val ACTION_STOP = 2
        const val ACTION_PLAY_TRAIN = 3
        const val ACTION_PAUSE = 4
        const val ACTION_BG_VOLUME = 6

        const val ACTION_PLAY_MEDITATION = 7

        const val KEY_ACTION = "action"
        const val KEY_INDEX = "index"

        // 当前播放时间（毫秒），由 handler 每秒累加
        var playingTime = 0L
    }


    private var bgMusicPlayer: SimpleExoPlayer? = null

    private var bgMusicBandwidthMeter: DefaultBandwidthMeter? = null

    private var mediaSource: MediaSource? = null

    private var bgMediaSource: MediaSource? = null

    private var enableLoop = true

    override fun onCreate() {
        Log.i(TAG,"onCreate")
        super.onCreate()
        initMediaPlayer()
        initBgMusicPlayer()
        // Each 1000 message posts itself again a second later, so one message keeps a one-second
        // loop going until the messages are removed. Callers remove pending messages before
        // sending, so two loops never add two seconds per tick.
        handler = object :Handler(){
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                Log.i(TAG,"handle playing time $playingTime")
                if (msg!!.what==1000){
                    playingTime += 1000
                    handler.sendEmptyMessageDelayed(1000,1000)
                }
            }
        }
    }
    /**
     * Applies volume, which still holds its 0.5 initial value here because onCreate runs before
     * any onStartCommand.
     */
    private fun initMediaPlayer() {
        Log.i(TAG,"initMediaPlayer")
        bandwidthMeter = DefaultBandwidthMeter()
        val trackSelectorFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(trackSelectorFactory)
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector)
        player?.volume = volume
    }

    private fun initBgMusicPlayer() {
        bgMusicBandwidthMeter = DefaultBandwidthMeter()
        val trackSelectorFactory = AdaptiveTrackSelection.Factory(bgMusicBandwidthMeter)
        val trackSelector = DefaultTrackSelector(trackSelectorFactory)
        bgMusicPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector)
        bgMusicPlayer?.volume = bgMusicVolume
    }

    /**
     * The result becomes the user agent of DefaultDataSourceFactory. It returns null when the
     * label cannot be resolved, for example when labelRes is 0 because the label is a literal
     * string and getString throws.
     */
    private fun getAppName(): String? {
        return try {
            val packageManager = this.packageManager
            val packageInfo = packageManager.getPackageInfo(this.packageName, 0)
            val labelRes = packageInfo.applicationInfo.labelRes
            resources.getString(labelRes)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }


    }

    /**
     * sourceSignature names what the main player has prepared, and nextSourceSignature names what
     * the latest intent asks for. The empty value set by stop never equals a computed signature,
     * because every computed one starts with a prefix, so the next play always re-prepares.
     */
    private var sourceSignature = ""
    private var nextSourceSignature = "trackIndex0"

    /**
     * If getDataSource returns null, playingTime is still zeroed but the player and
     * sourceSignature stay as they were. A resumed source keeps its earlier looping choice even if
     * KEY_LOOPING changed.
     */
    private fun exoPlay() {
        try {
            if (sourceSignature == nextSourceSignature) {
                player!!.playWhenReady = true
                handler.removeMessages(1000)
                handler.sendEmptyMessage(1000)
                return
            }
            playingTime = 0L
            getDataSource()?.let { dataSource ->
                val source: BaseMediaSource = if (enableLoop) LoopingMediaSource(dataSource) else dataSource
                mediaSource = source
                player?.prepare(source)
                player?.playWhenReady = true
                handler.removeMessages(1000)
                handler.sendEmptyMessage(1000)
                sourceSignature = nextSourceSignature
            }
        } catch (e: RawResourceDataSource.RawResourceDataSourceException) {
            e.printStackTrace()
        }
    }

    /**
     * Track music opens the raw resource only to read back its resolved URI, then closes it, and
     * the extractor source later reads that URI through the factory. Meditation gen 2 uses the url
     * taken from the intent. Track wins when both flags are set, and with neither flag the method
     * returns null.
     */
    private fun getDataSource(): ExtractorMediaSource? {
        Log.i(TAG,"getDataSource")
        val appName = getAppName()
        val dataSourceFactory =
            DefaultDataSourceFactory(this, appName, bandwidthMeter!!)
        when {
            isTrackMusic -> {
                Log.i(TAG,"isTrackMusic")
                val resId = TRACK_MUSIC_LIST[indexOfMusic]
                val dataSpec = DataSpec(RawResourceDataSource.buildRawResourceUri(resId))
                val rawResourceDataSource = RawResourceDataSource(this)
                rawResourceDataSource.open(dataSpec)
                val uri = rawResourceDataSource.uri
                rawResourceDataSource.close()
                val extractorsFactory = DefaultExtractorsFactory()
                return ExtractorMediaSource(
                    uri,
                    dataSourceFactory, extractorsFactory, null, null
                )
            }

            isMeditationGen2Music -> {
                val extractorsFactory = DefaultExtractorsFactory()
                return ExtractorMediaSource(
                    url,
                    dataSourceFactory,
                    extractorsFactory, null, null
                )
            }
        }

        return null
    }

    /**
     * Follows the same raw-resource path as track music, but reads TRAIN_MEDITATION_BG_MUSIC_LIST
     * and uses the background meter. The declared exception comes from open, and playBgMusic
     * catches it.
     */
    @Throws(RawResourceDataSource.RawResourceDataSourceException::class)
    private fun getBgDataSource(): ExtractorMediaSource {
        val appName = getAppName()
        val dataSourceFactory =
            DefaultDataSourceFactory(this, appName, bgMusicBandwidthMeter!!)
        val resId = TRAIN_MEDITATION_BG_MUSIC_LIST[indexOfMusic]
        val dataSpec = DataSpec(RawResourceDataSource.buildRawResourceUri(resId))
        val rawResourceDataSource = RawResourceDataSource(this)
        rawResourceDataSource.open(dataSpec)
        val uri = rawResourceDataSource.uri
        rawResourceDataSource.close()
        val extractorsFactory = DefaultExtractorsFactory()
        return ExtractorMediaSource(
            uri,
            dataSourceFactory,
            extractorsFactory,
            null,
            null
        )
    }

    private fun play() {
        // 播放器准备
        Log.i(TAG, "play and index is $indexOfMusic")
        exoPlay()
    }

    /**
     * Resumes only when the signatures already match and the player is not idle. After stopBgMusic
     * the player is idle, so the same request prepares again. The background source always loops,
     * whatever enableLoop says.
     */
    private fun playBgMusic() {
        // 播放器准备
        try {
            if (sourceSignature == nextSourceSignature && bgMusicPlayer!!.playbackState != Player.STATE_IDLE) {
                bgMusicPlayer!!.playWhenReady = true
                return
            }
            bgMediaSource = LoopingMediaSource(getBgDataSource())
            bgMediaSource?.let { source ->
                bgMusicPlayer?.prepare(source)
                bgMusicPlayer?.playWhenReady = true
            }
        } catch (e: RawResourceDataSource.RawResourceDataSourceException) {
            e.printStackTrace()
        }

    }

    private fun setBgVolume() {
        bgMusicPlayer?.volume = bgMusicVolume
    }

    private fun pauseBgMusic() {
        bgMusicPlayer?.playWhenReady = false
    }

    /**
     * stop(true) returns the player to idle and drops its source. Clearing sourceSignature here
     * also forces the main player to re-prepare, and the background volume goes back to full.
     */
    private fun stopBgMusic() {
        bgMusicPlayer?.stop(true)
        sourceSignature = ""
        bgMusicVolume = 1.0f
    }

    /**
     * Clearing all pending tick messages freezes playingTime. Unlike stop, it keeps the signature,
     * so the next play of the same request resumes in place.
     */
    private fun pause() {
        Log.i(TAG,"pause")
        player?.playWhenReady = false
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Resets the volume to 0.5f, which differs from the 0.4f that onStartCommand applies when
     * KEY_VOLUME is missing.
     */
    private fun stop() {
        Log.i(TAG,"stop")
        player?.stop(true)
        sourceSignature = ""
        playingTime = 0L
        setVolume(0.5f)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Keeps the field and the player in step. The field is what initMediaPlayer applies to a new
     * player.
     */
    private fun setVolume(value: Float) {
        volume = value
        player?.volume = value
    }

    private var bgMusicVolume = 1f
    private var volume = 0.5f

    /**
     * Every extra is read again on each intent, so absent flags fall back to false, the index to 0
     * and url to null. The volume is set even for pause, stop and background-volume actions. An
     * intent without extras changes nothing. START_NOT_STICKY keeps the system from recreating the
     * service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG,"onStartCommand")
        intent?.extras?.let { extras ->
            val action = extras.getInt(KEY_ACTION)
            indexOfMusic = extras.getInt(KEY_INDEX)
            url = extras.getParcelable(KEY_URI)
            isTrackMusic = extras.getBoolean(KEY_IS_TRACK_MUSIC, false)
            isGameBGM = extras.getBoolean(KEY_IS_GAME_BGM,false)
            isMeditationGen2Music = extras.getBoolean(KEY_IS_MEDITATION_GEN2, false)
            enableLoop = extras.getBoolean(KEY_LOOPING, true)
            val newVolume = extras.getFloat(KEY_VOLUME, 0.4f)
            setVolume(newVolume)
            if (isTrackMusic) {
                // The signature decides whether the next play re-prepares. The last matching flag
                // wins, so meditation overrides game BGM, which overrides track. Track index 2
                // gives "trackIndex2", while game BGM and meditation at index 2 both give
                // "meditationIndex2" followed by the passed URI.
                nextSourceSignature = setSourceSignature(isTrackMusic, false, indexOfMusic)
            }
            if (isGameBGM) {
                nextSourceSignature = setSourceSignature(false,false, indexOfMusic) + url
            }
            if (isMeditationGen2Music) {
                nextSourceSignature = setSourceSignature(false, false, indexOfMusic) + url
            }
            when (action) {
                ACTION_PLAY -> play()
                // The meditation's background track on its own player stops and pauses with the main one.
                ACTION_STOP -> { stop(); stopBgMusic() }
                ACTION_PLAY_TRAIN -> play()
                ACTION_PAUSE -> { pause(); pauseBgMusic() }
                // Reads KEY_BG_VOLUME rather than KEY_VOLUME, because the main volume was already
                // applied above.
                ACTION_BG_VOLUME -> {
                    bgMusicVolume = extras.getFloat(KEY_BG_VOLUME, 1F)
                    setBgVolume()
                }

                // The background track goes first: it prepares while the main player's
                // signature is not yet the new one or it has nothing prepared, else it resumes.
                ACTION_PLAY_MEDITATION -> { playBgMusic(); play() }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The train prefix needs both flags to be true. Every call in onStartCommand passes false for
     * isTrainMusic, so only track and meditation prefixes occur, for example "trackIndex1" or
     * "meditationIndex3".
     */
    private fun setSourceSignature(isTrackMusic: Boolean, isTrainMusic: Boolean, currentIndex: Int): String {
        Log.i(TAG,"setSourceSignature")
        val prefix = when {
            isTrackMusic -> {
                if (isTrainMusic) "train" else "track"
            }
            else -> {
                "meditation"
            }
        }
        return prefix + "Index" + currentIndex
    }

    /**
     * Releases both players and stops the tick loop. playingTime in the companion keeps its last
     * value after the service is gone.
     */
    override fun onDestroy() {
        Log.i(TAG,"destroy")
        player?.release()
        bgMusicPlayer?.release()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
