/*
 * Starts continuous tracking for the page: after the location permission check it configures the
 * shared client through the JsInterface with the watch flag set, registers a receiver for fixes
 * and a change listener that triggers status checks, then starts the client. No timer is scheduled
 * here; LandingClearWatchTask stops the client and removes both kinds of listener.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;

class LandingWatchPositionTask
  implements Runnable
{
  final AppActivity.JsInterface jsInterface;
  final String errorEventName;
  final String successEventName;
  final String option;

  LandingWatchPositionTask(AppActivity.JsInterface jsInterface, String errorEventName, String successEventName, String option)
  {
    this.jsInterface = jsInterface;
    this.errorEventName = errorEventName;
    this.successEventName = successEventName;
    this.option = option;
  }

  public void run()
  {
    try
    {
      // Missing permission fires "no permission" and returns before any listener is added or the
      // client started.
      if (!AdManager.hasSupportedApps(this.jsInterface.appActivity.activity, AdManager.LOCATION)) {
        this.jsInterface.fireEvent(this.errorEventName, "no permission");
        return;
      }
      this.jsInterface.configureLocation(this.successEventName, this.errorEventName, this.option, true);
      this.jsInterface.appActivity.locationClient.addRecerveListener(new LandingWatchPositionReceiver(this));

      this.jsInterface.appActivity.locationClient.addLocationChangedlistener(new LandingWatchMoveListener(this));

      this.jsInterface.appActivity.locationClient.start();
    }
    catch (Exception e) {
      // Setup errors send the error event with empty data.
      AdLogger.logException(e);
      this.jsInterface.fireEvent(this.errorEventName, "");
    }
  }
}
