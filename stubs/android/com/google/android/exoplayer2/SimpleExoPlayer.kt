// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
// Plays the uri of a prepared ExtractorMediaSource (looped when wrapped in LoopingMediaSource)
// through android.media.MediaPlayer; rawresource:///<id> uris are played from the app's raw resources.
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource

class SimpleExoPlayer internal constructor(private val context: Context) : Player {
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false

    var volume: Float = 1f
        set(value) {
            field = value
            mediaPlayer?.setVolume(value, value)
        }

    override val playbackState: Int
        get() = when {
            mediaPlayer == null -> Player.STATE_IDLE
            prepared -> Player.STATE_READY
            else -> Player.STATE_BUFFERING
        }

    var playWhenReady: Boolean = false
        set(value) {
            field = value
            applyPlayWhenReady()
        }

    fun prepare(mediaSource: MediaSource) {
        releasePlayer()
        var looping = false
        var source = mediaSource
        while (source is LoopingMediaSource) {
            looping = true
            source = source.childSource
        }
        // Any source other than an ExtractorMediaSource with a uri, looped or not, leaves the
        // player idle with no error. ExoPlayer prepares any MediaSource.
        val uri = (source as? ExtractorMediaSource)?.uri ?: return
        mediaPlayer = MediaPlayer().apply {
            setDataSource(context, toPlayableUri(uri))
            isLooping = looping
            setVolume(volume, volume)
            setOnPreparedListener {
                prepared = true
                applyPlayWhenReady()
            }
            prepareAsync()
        }
    }

    /** reset: also forget the prepared source, as ExoPlayer's stop(true) does. */
    @JvmOverloads
    fun stop(reset: Boolean = false) {
        mediaPlayer?.let { if (prepared && it.isPlaying) it.pause() }
        playWhenReady = false
        // ExoPlayer's stop moves to STATE_IDLE and needs prepare again. Here stop(false) keeps the
        // MediaPlayer, so playbackState stays READY.
        if (reset) releasePlayer() else mediaPlayer?.let { if (prepared) it.seekTo(0) }
    }

    fun release() {
        releasePlayer()
    }

    private fun applyPlayWhenReady() {
        val player = mediaPlayer ?: return
        if (!prepared) return
        if (playWhenReady && !player.isPlaying) player.start()
        if (!playWhenReady && player.isPlaying) player.pause()
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    private fun toPlayableUri(uri: Uri): Uri =
        if (uri.scheme == RawResourceDataSource.RAW_RESOURCE_SCHEME) {
            Uri.parse("android.resource://" + context.packageName + "/" + uri.lastPathSegment)
        } else uri
}
