/*
 * Each VideoFloatView creates one adapter as its callback field, and containers and
 * VideoPlayerListener reach it through getCallback. The listener is looked up through AdView again
 * on every call rather than stored, so each event goes to whatever listener the controller holds
 * at that moment.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;

/**
 * Forwards float view events to the video listener reached through AdView's controller. Each call
 * catches any exception, a missing listener included, and only logs it, so playback goes on.
 */
class VideoCallbackAdapter implements VideoFloatView.FloatViewCallback {
    /**
     * The float view supplies the Context used to find the AdView instance on each call.
     */
    final VideoFloatView view;

    VideoCallbackAdapter(VideoFloatView view) {
        this.view = view;
    }

    @Override
    public void onVideoStart() {
        try {
            AdView.getInstance(this.view.getContext()).getController().getVideoListener().onVideoStart();
        } catch(Exception  e) {
            AdLogger.debug(e);
        }
    }

    @Override
    public void onVideoError() {
        try {
            AdView.getInstance(this.view.getContext()).getController().getVideoListener().onVideoError();
        } catch(Exception  e) {
            AdLogger.debug(e);
        }
    }

    @Override
    public void onVideoStop() {
        try {
            // The stop event is delivered as the listener's onVideoFinish; the method names differ
            // between the two interfaces.
            AdView.getInstance(this.view.getContext()).getController().getVideoListener().onVideoFinish();
        } catch(Exception  e) {
            AdLogger.debug(e);
        }
    }

    @Override
    public void onVideoClickClose() {
        try{
            AdView.getInstance(this.view.getContext()).getController().getVideoListener().onVideoClickClose();
        } catch(Exception  e) {
            AdLogger.debug(e);
        }
    }

    @Override
    public void onVideoClickAd() {
        try {
            AdView.getInstance(this.view.getContext()).getController().getVideoListener().onVideoClickAd();
        } catch (Exception e) {
            AdLogger.debug(e);
        }
    }

    @Override
    public void onVideoClickReplay() {
        try {
            AdView.getInstance(this.view.getContext()).getController().getVideoListener().onVideoClickReplay();
        } catch(Exception  e) {
            AdLogger.debug(e);
        }
    }
}
