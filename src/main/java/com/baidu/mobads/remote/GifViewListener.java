/*
 * Gives GIF views an animation listener that ignores every frame event.
 */
package com.baidu.mobads.remote;

class GifViewListener implements AnimationListener {
    final VideoSwitchContainer switchContainer;

    GifViewListener(VideoSwitchContainer videoswitchcontainer) {
        switchContainer = videoswitchcontainer;
    }

    @Override
    public void onFrame() {
        // no-op
    }
}
