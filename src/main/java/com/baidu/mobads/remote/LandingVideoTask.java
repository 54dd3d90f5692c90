/*
 * Runnable wrapper so that a VideoAdLauncher for the given context and video ad is built on
 * whichever thread runs it.
 */
package com.baidu.mobads.remote;

import android.content.Context;

class LandingVideoTask
  implements Runnable
{
  final AppActivity.JsInterface jsInterface;
  final Context context;
  final VideoAd videoAd;

  LandingVideoTask(AppActivity.JsInterface jsInterface, Context context, VideoAd videoAd)
  {
    this.jsInterface = jsInterface;
    this.context = context;
    this.videoAd = videoAd;
  }

  public void run()
  {
    // The new launcher is not kept; its constructor is the only call made.
    new VideoAdLauncher(this.context, this.videoAd);
  }
}
