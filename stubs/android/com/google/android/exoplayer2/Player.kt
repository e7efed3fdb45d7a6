// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
// The player's playback state: idle until a source is prepared, buffering while it prepares, then ready.
package com.google.android.exoplayer2

interface Player {
    val playbackState: Int

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
    }
}
