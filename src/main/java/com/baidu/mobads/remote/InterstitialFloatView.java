/*
 * Interstitial variant of VideoContainer: it tags itself with the INTERSTITIAL style and hides the
 * whole float view when playback completes.
 */
package com.baidu.mobads.remote;

// 插屏
class InterstitialFloatView extends VideoContainer {
    public InterstitialFloatView(VideoFloatView viewParent) {
        super(viewParent);
        this.adStyle = VideoFloatView.AdType.INTERSTITIAL;
    }

    @Override
    public void onPlayComplete(boolean succeeded) {
        super.onPlayComplete(succeeded);
        this.container.setVisibility(GONE);
    }
}
