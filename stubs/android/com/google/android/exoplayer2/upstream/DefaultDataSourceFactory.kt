// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2) because it is not served here.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(
    val context: Context,
    val userAgent: String?,
    val listener: TransferListener?
) : DataSource.Factory
