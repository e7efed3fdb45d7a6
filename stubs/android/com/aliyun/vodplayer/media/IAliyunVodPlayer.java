// Stand-in for the Aliyun VOD player SDK 3.x (com.aliyun.vodplayer.media) because it is not served here.
// The player's states, scaling modes and listener types.
package com.aliyun.vodplayer.media;

public interface IAliyunVodPlayer {
    enum VideoScalingMode { VIDEO_SCALING_MODE_SCALE_TO_FIT, VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING }

    enum PlayerState { Idle, Prepared, Started, Paused, Stopped, Completed, Error, Released }

    interface OnPreparedListener { void onPrepared(); }

    interface OnErrorListener { void onError(int what, int extra, String msg); }

    interface OnCompletionListener { void onCompletion(); }
}
