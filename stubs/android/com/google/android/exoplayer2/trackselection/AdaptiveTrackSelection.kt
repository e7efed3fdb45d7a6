// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
package com.google.android.exoplayer2.trackselection

import com.google.android.exoplayer2.upstream.BandwidthMeter

class AdaptiveTrackSelection private constructor() : TrackSelection {
    class Factory(val bandwidthMeter: BandwidthMeter?) : TrackSelection.Factory
}
