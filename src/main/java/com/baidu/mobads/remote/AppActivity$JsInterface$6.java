package com.baidu.mobads.remote;

import android.content.Context;

class AppActivity$JsInterface$6
  implements Runnable
{
  final AppActivity.JsInterface jsInterface;
  final Context context;
  final String arg1;
  final String arg2;
  final String arg3;
  final String arg4;

  AppActivity$JsInterface$6(AppActivity.JsInterface jsInterface, Context context, String arg1, String arg2, String arg3, String arg4)
  {
    this.jsInterface = jsInterface;
    this.context = context;
    this.arg1 = arg1;
    this.arg2 = arg2;
    this.arg3 = arg3;
    this.arg4 = arg4;
  }

  public void run()
  {
    // The task is created only for its constructor's effect and not kept; the four strings pass
    // through in order.
    new DownloaderTask(this.context, this.arg1, this.arg2, this.arg3, this.arg4);
  }
}
