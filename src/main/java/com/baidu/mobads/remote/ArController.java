package com.baidu.mobads.remote;

/**
 * Controls an AdView: gives its video listener, and clears the host's placeholder beside it.
 */
class ArController {
    final AdView view;

    ArController(AdView view) {
        this.view = view;
        view.post(new ViewCleaner(this));
    }

    AdViewListener getVideoListener() {
        return view.getContainer().getListener();
    }
}
