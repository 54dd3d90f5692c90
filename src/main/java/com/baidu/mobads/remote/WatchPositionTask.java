/*
 * Runs one watch request. It checks the location capability, applies the page's options, registers
 * a receive listener and a move listener on the helper's location client, and starts that client.
 * Fixes and errors both go to the single event name, and errors are built by
 * CurrentPositionTask.error. The task keeps no state of its own: it uses the helper's context,
 * client and handler and the static jsInterface.
 */
package com.baidu.mobads.remote;

import com.baidu.location.LocationChangedListener;
import com.baidu.location.ReceiveListener;
import com.baidu.mobads.remote.util.AdLogger;

/**
 * Positions for the ad page until ClearWatchTask: every fix goes to the event as
 * buildPositionJson's JSON; each move asks the client again. Errors come as CurrentPositionTask's.
 */
class WatchPositionTask implements Runnable {
    final LocationHelper helper;
    final String options;
    final String event;

    WatchPositionTask(LocationHelper helper, String options, String event) {
        this.helper = helper;
        this.options = options;
        this.event = event;
    }

    public void run() {
        try {
            // On failure an error fires and the method returns before any listener is added or the
            // client is started.
            if (!AdManager.hasSupportedApps(helper.context, AdManager.LOCATION)) {
                LocationHelper.jsInterface.fireEvent(event, CurrentPositionTask.error("no permission"));
                return;
            }
            helper.applyOptions(options, true);
            helper.locationClient.addRecerveListener(new ReceiveListener() {
                public void onReceive(String locJson) {
                    try {
                        AdLogger.log("watchPosition onReceive", locJson);
                        // When buildPositionJson throws, the catch below sends an error with an
                        // empty message in place of the fix.
                        LocationHelper.jsInterface.fireEvent(event, helper.buildPositionJson(locJson));
                    } catch (Exception e) {
                        AdLogger.logException(e);
                        LocationHelper.jsInterface.fireEvent(event, CurrentPositionTask.error(""));
                    }
                }
            });
            helper.locationClient.addLocationChangedlistener(new LocationChangedListener() {
                public void onLocationChanged() {
                    // getLocation runs on the helper's handler thread, not on the thread that
                    // reported the move.
                    helper.handler.post(new Runnable() {
                        public void run() {
                            int resCode = helper.locationClient.getLocation();
                            AdLogger.log("getLocation", resCode);
                            // Only a positive code is an error: getLocation returning 3 fires
                            // error(3), while 0 or less fires nothing and the fix comes through
                            // onReceive.
                            if (resCode > 0)
                                LocationHelper.jsInterface.fireEvent(event, CurrentPositionTask.error(resCode));
                        }
                    });
                }
            });
            helper.locationClient.start();
        } catch (Exception e) {
            AdLogger.logException(e);
            // Listeners added before a failure stay on the client even though it was not started.
            LocationHelper.jsInterface.fireEvent(event, CurrentPositionTask.error(""));
        }
    }
}
