/*
 * On each location change reported during a watch, logs it and posts a position check to the
 * activity's handler, so the client is polled on that handler's thread.
 */
package com.baidu.mobads.remote;

import com.baidu.location.LocationChangedListener;
import com.baidu.mobads.remote.util.AdLogger;

class LandingWatchMoveListener
  implements LocationChangedListener
{
  final LandingWatchPositionTask watchTask;

  LandingWatchMoveListener(LandingWatchPositionTask watchTask)
  {
    this.watchTask = watchTask;
  }

  public void onLocationChanged()
  {
    AdLogger.logMessage("onLocationChanged");
    this.watchTask.jsInterface.appActivity.handler.post(new LandingWatchPositionCheck(this));
  }
}
