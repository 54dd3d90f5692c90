/*
 * Runs after the current-position timeout and asks the shared location client for a location,
 * reporting a bad status code to the request's error event.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;

class LandingCurrentPositionCheck
  implements Runnable
{
  final LandingCurrentPositionTimeout timeoutTask;

  LandingCurrentPositionCheck(LandingCurrentPositionTimeout timeoutTask)
  {
    this.timeoutTask = timeoutTask;
  }

  public void run()
  {
    int resCode = this.timeoutTask.positionTask.jsInterface.appActivity.locationClient.getLocation();
    AdLogger.log(new Object[] { "getLocation", Integer.valueOf(resCode) });
    // A code of 0 or below is only logged; a code of 5 fires the error event with data "5".
    if (resCode > 0)
      this.timeoutTask.positionTask.jsInterface.fireEvent(this.timeoutTask.positionTask.errorEventName, resCode + "");
  }
}
