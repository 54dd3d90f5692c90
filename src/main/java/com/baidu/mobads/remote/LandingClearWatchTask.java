/*
 * Ends a location watch by stopping the location client shared through the activity and then
 * detaching its change and receive listeners; any exception is logged, not thrown.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;

class LandingClearWatchTask
  implements Runnable
{
  final AppActivity.JsInterface jsInterface;

  LandingClearWatchTask(AppActivity.JsInterface jsInterface)
  {
    this.jsInterface = jsInterface;
  }

  public void run()
  {
    try
    {
      this.jsInterface.appActivity.locationClient.stop();
      this.jsInterface.appActivity.locationClient.removeLocationChangedLiteners();
      this.jsInterface.appActivity.locationClient.removeReceiveListeners();
    } catch (Exception e) {
      AdLogger.logException(e);
    }
  }
}
