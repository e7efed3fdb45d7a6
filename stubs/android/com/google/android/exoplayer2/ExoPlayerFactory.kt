// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
// Builds a SimpleExoPlayer, which plays through android.media.MediaPlayer.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.TrackSelector

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context, trackSelector: TrackSelector): SimpleExoPlayer =
        SimpleExoPlayer(context.applicationContext)
}
