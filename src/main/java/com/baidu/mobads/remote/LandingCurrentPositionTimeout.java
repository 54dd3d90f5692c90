/*
 * Timer task of a LandingCurrentPositionTask; when it fires, it queues a
 * LandingCurrentPositionCheck.
 */
package com.baidu.mobads.remote;

import java.util.TimerTask;

class LandingCurrentPositionTimeout extends TimerTask
{
  final LandingCurrentPositionTask positionTask;

  LandingCurrentPositionTimeout(LandingCurrentPositionTask positionTask)
  {
    this.positionTask = positionTask;
  }

  public void run()
  {
    // A TimerTask runs on its Timer's own thread, so the check is posted to the activity's handler
    // to run there.
    this.positionTask.jsInterface.appActivity.handler.post(new LandingCurrentPositionCheck(this));
  }
}
