/*
 * Holds a landing page's download request and, when run, starts a DownloaderTask from it, as
 * JsInterface.startAction does for in-app downloads.
 */
package com.baidu.mobads.remote;

import android.content.Context;

class LandingDownloadTask
  implements Runnable
{
  final AppActivity.JsInterface jsInterface;
  final Context context;
  final String url;
  final String title;
  final String packageName;
  /**
   * Takes the place of the click JSON that startAction passes as DownloaderTask's fifth argument.
   */
  final String extraData;

  LandingDownloadTask(AppActivity.JsInterface jsInterface, Context context, String url, String title, String packageName, String extraData)
  {
    this.jsInterface = jsInterface;
    this.context = context;
    this.url = url;
    this.title = title;
    this.packageName = packageName;
    this.extraData = extraData;
  }

  public void run()
  {
    new DownloaderTask(this.context, this.url, this.title, this.packageName, this.extraData);
  }
}
