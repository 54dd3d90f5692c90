/*
 * Receives each fix for a watchPosition request, converts the JSON through the JsInterface into a
 * geo-position string and fires the watch's success event.
 */
package com.baidu.mobads.remote;

import com.baidu.location.ReceiveListener;
import com.baidu.mobads.remote.util.AdLogger;

class LandingWatchPositionReceiver
  implements ReceiveListener
{
  final LandingWatchPositionTask watchTask;

  LandingWatchPositionReceiver(LandingWatchPositionTask watchTask)
  {
    this.watchTask = watchTask;
  }

  public void onReceive(String locJson)
  {
    try
    {
      AdLogger.log(new Object[] { "watchPosition onReceive", locJson });
      this.watchTask.jsInterface.fireEvent(this.watchTask.successEventName, this.watchTask.jsInterface.genGeoPosition(locJson).toString());
    } catch (Exception e) {
      AdLogger.logException(e);
      this.watchTask.jsInterface.fireEvent(this.watchTask.errorEventName, "");
    }
  }
}
