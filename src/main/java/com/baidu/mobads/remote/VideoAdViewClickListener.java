/*
 * Only logs taps. Attaching it makes the overlay clickable, so taps on the overlay are consumed
 * rather than reaching the views beneath.
 */
package com.baidu.mobads.remote;

import android.view.View;

import com.baidu.mobads.remote.util.AdLogger;

class VideoAdViewClickListener implements View.OnClickListener {
    final VideoAdView videoAdView;

    VideoAdViewClickListener(VideoAdView videoadview) {
        videoAdView = videoadview;
    }

    @Override
    public void onClick(View view) {
        AdLogger.log("VideoAdView.onClick");
    }
}
