/*
 * Delivers a named event and its string data to the page by loading a javascript: URL into the
 * activity's WebView that calls the page's natFireEvent function.
 */
package com.baidu.mobads.remote;

class LandingFireEventTask
  implements Runnable
{
  final AppActivity.JsInterface jsInterface;
  final String eventName;
  final String eventData;

  LandingFireEventTask(AppActivity.JsInterface jsInterface, String eventName, String eventData)
  {
    this.jsInterface = jsInterface;
    this.eventName = eventName;
    this.eventData = eventData;
  }

  public void run()
  {
    // Both values are escaped first; for example it's becomes it\'s, so the quote does not close
    // the literal early.
    this.jsInterface.appActivity.loadUrlSafely(this.jsInterface.appActivity.webView, String.format("javascript:(function(){baidu.mobads.U.natFireEvent('%s', '%s')})()", new Object[] { escapeJs(this.eventName), escapeJs(this.eventData) }));
  }

  // Keeps the values intact inside the single-quoted JavaScript string literals.
  private static String escapeJs(String value)
  {
    // Null passes through unchanged, and String.format then writes it as null.
    if (value == null)
      return null;
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
}
