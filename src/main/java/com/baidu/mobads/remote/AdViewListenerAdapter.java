/*
 * Turns each of the six AdViewListener video callbacks into a string action, the callback's own
 * name, sent to one AdContainer through sendAction.
 */
package com.baidu.mobads.remote;

/**
 * Hands each video event to the host's callback as the method of the same name.
 */
class AdViewListenerAdapter implements AdViewListener {
    /**
     * Fixed at construction, so every event of this adapter reaches the same container.
     */
    private final AdContainer container;

    AdViewListenerAdapter(AdContainer container) {
        this.container = container;
    }

    public void onVideoStart() {
        container.sendAction("onVideoStart");
    }

    public void onVideoError() {
        container.sendAction("onVideoError");
    }

    public void onVideoFinish() {
        container.sendAction("onVideoFinish");
    }

    public void onVideoClickClose() {
        container.sendAction("onVideoClickClose");
    }

    public void onVideoClickAd() {
        container.sendAction("onVideoClickAd");
    }

    public void onVideoClickReplay() {
        container.sendAction("onVideoClickReplay");
    }
}
