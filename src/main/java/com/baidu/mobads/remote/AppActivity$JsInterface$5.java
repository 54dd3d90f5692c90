package com.baidu.mobads.remote;

import android.content.Context;

class AppActivity$JsInterface$5
  implements Runnable
{
  final AppActivity.JsInterface jsInterface;
  final Context context;
  final VideoAd config;

  AppActivity$JsInterface$5(AppActivity.JsInterface jsInterface, Context context, VideoAd config)
  {
    this.jsInterface = jsInterface;
    this.context = context;
    this.config = config;
  }

  public void run()
  {
    // The launcher is built only for its constructor's effect; the instance is not kept.
    new VideoAdLauncher(this.context, this.config);
  }
}
