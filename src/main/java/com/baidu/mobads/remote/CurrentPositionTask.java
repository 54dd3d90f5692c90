/*
 * Runs one position request for the ad page on the helper's shared location client, reporting
 * through the static LocationHelper.jsInterface on a single named event. The order matters:
 * permission check, options applied, a one-shot receiver added, then the client started, and only
 * after that a two-second timer that asks the client for its status on the helper's handler.
 */
package com.baidu.mobads.remote;

import com.baidu.location.ReceiveListener;
import com.baidu.mobads.remote.util.AdLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One position for the ad page: the first fix goes to the event as buildPositionJson's JSON and
 * ends the request. No permission, a failed set-up, or a client still without a fix after two
 * seconds gives {"error": why} on the same event.
 */
class CurrentPositionTask implements Runnable {
    final LocationHelper helper;
    final String options;
    final String event;

    CurrentPositionTask(LocationHelper helper, String options, String event) {
        this.helper = helper;
        this.options = options;
        this.event = event;
    }

    /**
     * Wraps why under "error", so error(5) gives {"error":5} and error("") gives {"error":""}; if
     * building the JSON throws, the data is an empty string.
     */
    static String error(Object why) {
        try {
            return new JSONObject().put("error", why).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public void run() {
        try {
            // Checked before anything touches the client, so without permission no listener is
            // added and nothing starts.
            if (!AdManager.hasSupportedApps(helper.context, AdManager.LOCATION)) {
                LocationHelper.jsInterface.fireEvent(event, error("no permission"));
                return;
            }
            helper.applyOptions(options, false);
            helper.locationClient.addRecerveListener(new ReceiveListener() {
                public void onReceive(String locJson) {
                    try {
                        AdLogger.log("getCurrentPosition onReceive", locJson);
                        LocationHelper.jsInterface.fireEvent(event, helper.buildPositionJson(locJson));
                    } catch (Exception e) {
                        AdLogger.logException(e);
                        LocationHelper.jsInterface.fireEvent(event, error(""));
                    } finally {
                        // one fix ends the request
                        helper.locationClient.stop();
                        helper.locationClient.removeReceiveListeners();
                    }
                }
            });
            helper.locationClient.start();
            // Each request makes its own Timer, whose thread is not the handler's, so the status
            // query is reposted through helper.handler.
            new Timer().schedule(new TimerTask() {
                public void run() {
                    helper.handler.post(new Runnable() {
                        public void run() {
                            int resCode = helper.locationClient.getLocation();
                            AdLogger.log("getLocation", resCode);
                            // Zero or negative codes fire nothing; a code of 5 would fire
                            // {"error":5}.
                            if (resCode > 0) LocationHelper.jsInterface.fireEvent(event, error(resCode));
                        }
                    });
                }
            }, 2000L);
        } catch (Exception e) {
            AdLogger.logException(e);
            LocationHelper.jsInterface.fireEvent(event, error(""));
        }
    }
}
