/*
 * Handles the reply to a getCurrentPosition request, turning the client's JSON into a geo-position
 * string through the JsInterface and then tearing the request down so it yields one result.
 */
package com.baidu.mobads.remote;

import com.baidu.location.ReceiveListener;
import com.baidu.mobads.remote.util.AdLogger;

/**
 * Single-shot receiver for getCurrentPosition: a parsed fix goes to the success event; any
 * exception sends the error event with empty data.
 */
class LandingCurrentPositionReceiver
  implements ReceiveListener
{
  final LandingCurrentPositionTask positionTask;

  LandingCurrentPositionReceiver(LandingCurrentPositionTask positionTask)
  {
    this.positionTask = positionTask;
  }

  public void onReceive(String locJson)
  {
    try {
      AdLogger.log(new Object[] { "getCurrentPosition onReceive", locJson });
      this.positionTask.jsInterface.fireEvent(this.positionTask.successEventName, this.positionTask.jsInterface.genGeoPosition(locJson).toString());
    } catch (Exception e) {
      AdLogger.logException(e);
      this.positionTask.jsInterface.fireEvent(this.positionTask.errorEventName, "");
    } finally {
      // The finally block runs after success and failure alike, so the client is stopped and its
      // receive listeners removed once any reply arrives.
      try
      {
        this.positionTask.jsInterface.appActivity.locationClient.stop();
        this.positionTask.jsInterface.appActivity.locationClient.removeReceiveListeners();
      } catch (Exception e) {
        AdLogger.logException(e);
      }
    }
  }
}
