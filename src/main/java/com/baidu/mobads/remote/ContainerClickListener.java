/*
 * A tap on the end card reports a replay click to the container's callback and then restarts the
 * video, just like the replay button.
 */
package com.baidu.mobads.remote;

import android.view.View;

class ContainerClickListener implements View.OnClickListener {
    final VideoSwitchContainer switchContainer;

    ContainerClickListener(VideoSwitchContainer videoswitchcontainer) {
        switchContainer = videoswitchcontainer;
    }

    @Override
    public void onClick(View view) {
        switchContainer.container.getCallback().onVideoClickReplay();
        switchContainer.relayVideo();
    }
}
