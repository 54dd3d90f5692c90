package com.baidu.mobads.remote;

import com.baidu.location.LocationChangedListener;
import com.baidu.mobads.remote.util.AdLogger;

class AppActivity$JsInterface$4$2
  implements LocationChangedListener
{
  final AppActivity$JsInterface$4 watchTask;

  AppActivity$JsInterface$4$2(AppActivity$JsInterface$4 watchTask)
  {
    this.watchTask = watchTask;
  }

  public void onLocationChanged()
  {
    AdLogger.logMessage("onLocationChanged");
    // Each change triggers a fresh getLocation call, posted through the activity's handler instead
    // of run here.
    this.watchTask.jsInterface.appActivity.handler.post(new AppActivity$JsInterface$4$2$1(this));
  }
}
