/*
 * Lays out a black full-screen view with the video centred and a close button at the top right. In
 * init it adds itself to its VideoAdView. The calls must come in order: constructor, then init,
 * which creates the VideoView, then setVideoAd; playback begins in onPrepared once the media is
 * ready. resume, pause and stop pass through to the VideoView and do nothing before init or after
 * release.
 */
package com.baidu.mobads.remote;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

/**
 * The full-screen player inside a VideoAdView: a VideoView and a close button. The end of the
 * video, an error or the close button hide the VideoAdView, which releases the player and tells
 * the host onVideoFinish.
 */
class VideoPlayerView extends RelativeLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
    /**
     * Opaque black in ARGB.
     */
    static final int BACKGROUND_COLOR = 0xff000000;
    // The menu, search and back keys are swallowed while the ad plays.
    static final boolean ALLOW_MENU = false;
    static final boolean ALLOW_SEARCH = false;
    static final boolean ALLOW_BACK = false;

    private final VideoAdView adView;
    private VideoView videoView;
    private ImageView closeButton;

    VideoPlayerView(VideoAdView adView) {
        super(adView.getContext());
        this.adView = adView;
    }

    /**
     * init must run before setVideoAd: until then videoView is null and setVideoAd would throw a
     * NullPointerException.
     */
    void init() {
        setBackgroundColor(BACKGROUND_COLOR);
        videoView = new VideoView(getContext());
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(videoView, params);

        closeButton = new ImageView(getContext());
        closeButton.setImageBitmap(AdUtils.getBitmap(VideoContainer.getResourceUrl("__videosdk_close_btn"), false));
        closeButton.setOnClickListener(this);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.setMargins(10, 10, 10, 10);
        addView(closeButton, params);
        // The view adds itself only after its children, and it fills the whole ad view.
        adView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setVideoAd(VideoAd ad) {
        AdLogger.log("VideoPlayerView.setVideoAd", ad);
        // Preparing happens asynchronously; playback starts later, in onPrepared.
        videoView.setVideoPath(ad.getVideoUrl());
    }

    void resume() {
        if (videoView != null) videoView.start();
    }

    void pause() {
        if (videoView != null) videoView.pause();
    }

    void stop() {
        if (videoView != null) videoView.stopPlayback();
    }

    /**
     * Playback is stopped before the reference is dropped, and both children are removed. After
     * this, every control call does nothing unless init runs again.
     */
    void release() {
        stop();
        videoView = null;
        removeAllViews();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This check covers a prepare callback that arrives after release.
        if (videoView != null) videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        adView.setVisibility(GONE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AdLogger.log("VideoPlayerView.onError", what, extra);
        adView.setVisibility(GONE);
        // Returning true marks the error as handled, so the VideoView neither calls onCompletion
        // as well nor shows its own error dialog.
        return true;
    }

    @Override
    public void onClick(View v) {
        adView.setVisibility(GONE);
    }
}
