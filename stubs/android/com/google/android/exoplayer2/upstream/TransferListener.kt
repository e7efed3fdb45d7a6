// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
package com.google.android.exoplayer2.upstream

interface TransferListener
