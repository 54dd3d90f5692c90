package com.baidu.mobads.remote;

/**
 * Told of each frame that a GifAnimView draws.
 */
interface AnimationListener {
    void onFrame();
}
