/*
 * Handles the replay button: it reports a replay click through the container's callback, then
 * restarts playback through relayVideo.
 */
package com.baidu.mobads.remote;

import android.view.View;

class ReplayClickListener implements View.OnClickListener {
    final VideoSwitchContainer switchContainer;

    ReplayClickListener(VideoSwitchContainer videoswitchcontainer) {
        switchContainer = videoswitchcontainer;
    }

    @Override
    public void onClick(View view) {
        switchContainer.container.getCallback().onVideoClickReplay();
        switchContainer.relayVideo();
    }
}
