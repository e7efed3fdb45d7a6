// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
// Plays its child source over and over.
package com.google.android.exoplayer2.source

class LoopingMediaSource(val childSource: MediaSource) : BaseMediaSource()
