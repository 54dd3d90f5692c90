package com.baidu.mobads.remote;

/**
 * Video events that the host is told of.
 */
interface AdViewListener {
    void onVideoStart();

    void onVideoError();

    void onVideoFinish();

    void onVideoClickClose();

    void onVideoClickAd();

    void onVideoClickReplay();
}
