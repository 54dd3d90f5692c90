/*
 * Handles navigation and error events for the ad WebView. A link opens in an external browser
 * unless the container's adType is 1, and an SSL error always aborts the load. In a video SDK
 * view, a failure of the container's main page is reported to the container's listener.
 */
package com.baidu.mobads.remote;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

class AdContainerWebClient extends WebViewClient {
    final AdContainer container;

    AdContainerWebClient(AdContainer ct) {
        this.container = ct;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AdLogger.log("AdContainer onReceivedError", errorCode, description, failingUrl);

        // Comparing with the main URL keeps failures of sub-resources from raising onVideoError.
        if (this.container.adView.isVideoSdkView() && this.container.url.equals(failingUrl))
            this.container.getListener().onVideoError();

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling makes the WebView abort the request instead of continuing past the
        // certificate error.
        handler.cancel();
        AdLogger.log("AdContainer ssl error & cancel!");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = true;
        AdLogger.log(new Object[]{"AdContainer shouldOverrideUrlLoading", url});
        // Returning true stops the WebView from loading the link itself once the browser has it;
        // false lets an adType 1 page navigate in place.
        if (this.container.adType != 1) {
            AdUtils.openBrowser(view.getContext(), url);
        } else {
            result = false;
        }
        return result;
    }
}
