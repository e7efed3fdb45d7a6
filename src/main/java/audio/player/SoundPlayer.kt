package audio.player

import java.io.File

/**
 * 声音播放接口
 */
interface SoundPlayer {

    /**
     * 播放声音
     * @param soundFile 声音文件
     */
    fun play(soundFile: File)

    /**
     * 开始播放
     * @param filePath 声音文件路径
     * @param onProgress 播放出错时回调，参数依次为 extra 和 what
     * @param onComplete 完成回调
     */
    fun startPlay(
        filePath: String,
        onProgress: ((bufferingPercent: Int, currentTime: Int) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    )

    /**
     * 暂停播放
     */
    fun pause()

    /**
     * 恢复播放
     */
    fun resume()

    /**
     * 释放资源
     */
    fun release()
}
