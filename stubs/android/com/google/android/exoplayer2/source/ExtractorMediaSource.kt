// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
// A media file at a uri; the player reads it itself, so the factories are only kept.
package com.google.android.exoplayer2.source

import android.os.Handler
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource

class ExtractorMediaSource(
    val uri: android.net.Uri?,
    val dataSourceFactory: DataSource.Factory,
    val extractorsFactory: ExtractorsFactory,
    val eventHandler: Handler?,
    val eventListener: EventListener?
) : BaseMediaSource() {
    interface EventListener {
        fun onLoadError(error: java.io.IOException)
    }
}
