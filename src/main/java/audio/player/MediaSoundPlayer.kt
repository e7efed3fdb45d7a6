package audio.player

import android.media.MediaPlayer
import java.io.File
import app.log.LogUtil

/**
 * 基于MediaPlayer的声音播放器
 */
class MediaSoundPlayer : SoundPlayer {

    private var mediaPlayer: MediaPlayer? = null

    override fun play(soundFile: File) {
        startPlay(soundFile.absolutePath)
    }

    override fun startPlay(
        filePath: String,
        onProgress: ((bufferingPercent: Int, currentTime: Int) -> Unit)?,
        onComplete: (() -> Unit)?
    ) {
        // An empty path returns before any player is created or reset, so current playback keeps
        // going.
        if (filePath.isEmpty()) {
            return
        }
        try {
            // The player is created once and reused; listeners are attached on every call so the
            // current call's callbacks are used.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
            } else {
                // A reused player must be back in the Idle state before setDataSource.
                mediaPlayer?.reset()
            }
            mediaPlayer?.apply {
                // Errors reach onProgress as (extra, what); returning false makes MediaPlayer
                // also call the completion listener.
                setOnErrorListener { player, what, extra ->
                    onProgress?.invoke(extra, what)
                    player.reset()
                    return@setOnErrorListener false
                }
                setOnCompletionListener {
                    onComplete?.invoke()
                }
                setDataSource(filePath)
                // 该方法不会阻塞当前UI线程 一般是用于播放音频文件和网络播放
                prepareAsync()
                setOnPreparedListener {
                    // MediaPlayer对象已做好当前准备，可以使用。
                    start()
                }
            }
        } catch (ex: Exception) {
            // Failures from setDataSource or a wrong player state are logged and end playback
            // through the completion callback.
            LogUtil.error(ex.toString())
            onComplete?.invoke()
        }
    }

    override fun pause() {
        if (mediaPlayer?.isPlaying == false) {
            return
        }
        mediaPlayer?.pause()
    }

    override fun resume() {
        if (mediaPlayer?.isPlaying == true) {
            return
        }
        mediaPlayer?.start()
    }

    /**
     * The next startPlay after this builds a new player with fresh callbacks.
     */
    override fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
