/*
 * One object acts as the MediaPlayer's completion, error and prepared listener and as a touch
 * listener, relaying each event both to the VideoContainer set through setContainer and to the
 * float view's callback. setContainer must be called before any event arrives, since every handler
 * dereferences the container.
 */
package com.baidu.mobads.remote;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mobads.remote.util.AdLogger;

/**
 *  视频播放器的调度者，监听各种情况，发生作用
 */
class VideoPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                                    MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private boolean released = false;
    private VideoContainer container;

    public VideoFloatView getFloatView() {
        return container.container;
    }

    public void setContainer(VideoContainer container) {
        this.container = container;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A null player is reported to the container as an unsuccessful completion.
        this.container.onPlayComplete(mediaPlayer != null);
        getFloatView().getCallback().onVideoStop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.container.onError();
        AdLogger.debug("VideoPlayListener:onError:what=", what, " and extra is:", extra);
        getFloatView().getCallback().onVideoError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts only if the container is still PREPARING; a prepare that finishes after
        // another state change is ignored and sends no start event.
        if (this.container.getState().equals(VideoContainer.PlayState.PREPARING)) {
            getFloatView().getCallback().onVideoStart();
            AdLogger.debug(new Object[]{"test", "Come into onPrepared"});
            this.container.startPlay();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        getFloatView().getCallback().onVideoClickAd();
        this.container.clickVideo(false);
        // Returning false leaves the touch unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
