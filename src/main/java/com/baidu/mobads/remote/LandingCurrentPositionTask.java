/*
 * Starts a one-time location request for the page: it checks the location permission, configures
 * the shared client through the JsInterface in non-watch mode, attaches a single-shot receiver,
 * starts the client and leaves the status check to a timer.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;
import java.util.Timer;

class LandingCurrentPositionTask
  implements Runnable
{
  final AppActivity.JsInterface jsInterface;
  final String errorEventName;
  final String successEventName;
  final String option;

  LandingCurrentPositionTask(AppActivity.JsInterface jsInterface, String errorEventName, String successEventName, String option)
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
      // Without the location permission the error event gets "no permission" and nothing is
      // configured, registered or started.
      if (!AdManager.hasSupportedApps(this.jsInterface.appActivity.activity, AdManager.LOCATION)) {
        this.jsInterface.fireEvent(this.errorEventName, "no permission");
        return;
      }

      // The false flag marks a single request; the watch task passes true.
      this.jsInterface.configureLocation(this.successEventName, this.errorEventName, this.option, false);
      this.jsInterface.appActivity.locationClient.addRecerveListener(new LandingCurrentPositionReceiver(this));

      this.jsInterface.appActivity.locationClient.start();

      // After two seconds a positive status code of the location client is reported as an error.
      Timer timer = new Timer();
      timer.schedule(new LandingCurrentPositionTimeout(this), 2000L);
    } catch (Exception e) {
      // Any setup exception sends the error event with empty data, matching what the receiver does
      // on a parse failure.
      AdLogger.logException(e);
      this.jsInterface.fireEvent(this.errorEventName, "");
    }
  }
}
