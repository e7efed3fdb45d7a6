/*
 * Forwards every SoundPlayer call unchanged to the wrapped player, which is a MediaSoundPlayer
 * unless another is passed, so the playback backend can be swapped without changing callers.
 */
package audio.player

import java.io.File

/**
 * 声音播放器代理
 * @param mPlayer 默认使用MediaPlayer
 */
class SoundPlayerProxy(
    private val mPlayer: SoundPlayer = MediaSoundPlayer()
) : SoundPlayer {

    override fun play(soundFile: File) {
        mPlayer.play(soundFile)
    }

    override fun startPlay(
        filePath: String,
        onProgress: ((bufferingPercent: Int, currentTime: Int) -> Unit)?,
        onComplete: (() -> Unit)?
    ) {
        // Both callbacks are passed through as given, including null.
        mPlayer.startPlay(filePath, onProgress, onComplete)
    }

    override fun pause() {
        mPlayer.pause()
    }

    override fun resume() {
        mPlayer.resume()
    }

    override fun release() {
        mPlayer.release()
    }
}
