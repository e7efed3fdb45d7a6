// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
// Something a SimpleExoPlayer can prepare.
package com.google.android.exoplayer2.source

interface MediaSource
