// Stand-in for the Aliyun VOD player SDK 3.x (com.aliyun.vodplayer.media) because it is not served here.
// Plays an AliyunLocalSource through android.media.MediaPlayer on the given Surface.
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

public class AliyunVodPlayer implements IAliyunVodPlayer {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private PlayerState state = PlayerState.Idle;
    private VideoScalingMode scalingMode = VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private int bufferedPercent;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;

    public AliyunVodPlayer(Context context) {
        this.context = context.getApplicationContext();
        mediaPlayer.setOnPreparedListener(mp -> {
            state = PlayerState.Prepared;
            if (onPreparedListener != null) onPreparedListener.onPrepared();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            state = PlayerState.Error;
            if (onErrorListener != null) onErrorListener.onError(what, extra, "MediaPlayer error " + what + "/" + extra);
            return true;
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            state = PlayerState.Completed;
            if (onCompletionListener != null) onCompletionListener.onCompletion();
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferedPercent = percent);
    }

    public void setVideoScalingMode(VideoScalingMode mode) {
        scalingMode = mode;
        mediaPlayer.setVideoScalingMode(mode == VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
    }

    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }

    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }

    public void prepareAsync(AliyunLocalSource source) {
        try {
            mediaPlayer.reset();
            bufferedPercent = 0;
            String s = source.getSource();
            Uri uri = Uri.parse(s);
            if (uri.getScheme() == null) mediaPlayer.setDataSource(s); else mediaPlayer.setDataSource(context, uri);
            state = PlayerState.Idle;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            state = PlayerState.Error;
            if (onErrorListener != null) onErrorListener.onError(-1, 0, String.valueOf(e.getMessage()));
        }
    }

    public void start() {
        if (isReady()) {
            mediaPlayer.start();
            state = PlayerState.Started;
        }
    }

    public void pause() {
        if (state == PlayerState.Started) {
            mediaPlayer.pause();
            state = PlayerState.Paused;
        }
    }

    public void seekTo(int positionMs) {
        if (isReady()) mediaPlayer.seekTo(positionMs);
    }

    public void setCirclePlay(boolean circlePlay) { mediaPlayer.setLooping(circlePlay); }

    public void setPlaySpeed(float speed) {
        if (Build.VERSION.SDK_INT >= 23 && isReady()) {
            boolean playing = state == PlayerState.Started;
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            if (!playing) mediaPlayer.pause();
        }
    }

    public void setSurface(Surface surface) { mediaPlayer.setSurface(surface); }

    /** 0..100 */
    public void setVolume(int volume) {
        float v = Math.max(0, Math.min(100, volume)) / 100f;
        mediaPlayer.setVolume(v, v);
    }

    public PlayerState getPlayerState() { return state; }

    public long getCurrentPosition() { return isReady() ? mediaPlayer.getCurrentPosition() : 0L; }

    public long getDuration() { return isReady() ? mediaPlayer.getDuration() : 0L; }

    public long getBufferingPosition() { return getDuration() * bufferedPercent / 100; }

    public int getVideoWidth() { return isReady() ? mediaPlayer.getVideoWidth() : 0; }

    public int getVideoHeight() { return isReady() ? mediaPlayer.getVideoHeight() : 0; }

    public void release() {
        mediaPlayer.release();
        state = PlayerState.Released;
    }

    private boolean isReady() {
        return state == PlayerState.Prepared || state == PlayerState.Started
                || state == PlayerState.Paused || state == PlayerState.Completed;
    }
}
