/*
 * Polls the shared location client after a watch's change notification; a positive status code
 * goes to the watch's error event as text, while other codes are only logged.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;

class LandingWatchPositionCheck
  implements Runnable
{
  final LandingWatchMoveListener changedListener;

  LandingWatchPositionCheck(LandingWatchMoveListener changedListener)
  {
    this.changedListener = changedListener;
  }

  public void run()
  {
    int resCode = this.changedListener.watchTask.jsInterface.appActivity.locationClient.getLocation();
    AdLogger.log(new Object[] { "getLocation", Integer.valueOf(resCode) });
    if (resCode > 0)
      this.changedListener.watchTask.jsInterface.fireEvent(this.changedListener.watchTask.errorEventName, resCode + "");
  }
}
