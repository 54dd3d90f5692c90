package com.baidu.mobads.remote;

import java.util.TimerTask;

class AppActivity$JsInterface$2$2 extends TimerTask
{
  final AppActivity$JsInterface$2 positionTask;

  AppActivity$JsInterface$2$2(AppActivity$JsInterface$2 positionTask)
  {
    this.positionTask = positionTask;
  }

  public void run()
  {
    // Runs on the Timer's thread, so the query is reposted through the activity's handler.
    this.positionTask.jsInterface.appActivity.handler.post(new AppActivity$JsInterface$2$2$1(this));
  }
}
