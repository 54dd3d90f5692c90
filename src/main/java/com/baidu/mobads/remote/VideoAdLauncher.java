/*
 * Creating one immediately builds a full-screen video view and hands it the ad to show.
 */
package com.baidu.mobads.remote;

import android.content.Context;

final class VideoAdLauncher {
    private VideoAdView videoView;

    public VideoAdLauncher(Context context, VideoAd videoAd) {
        videoView = new VideoAdView(context);
        videoView.loadVideoAd(videoAd);
    }
}
