package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;

/**
 * Ends current-position and watch requests alike: stops the client and drops both listener kinds.
 */
class ClearWatchTask implements Runnable {
    final LocationHelper helper;

    ClearWatchTask(LocationHelper helper) {
        this.helper = helper;
    }

    public void run() {
        try {
            helper.locationClient.stop();
            helper.locationClient.removeLocationChangedLiteners();
            helper.locationClient.removeReceiveListeners();
        } catch (Exception e) {
            AdLogger.logException(e);
        }
    }
}
