/*
 * Builds a WebView with JavaScript and DOM storage on, and with the cache and zoom each switched
 * by a constructor flag. Its static helpers sort urls into ones the WebView loads itself and
 * external ones, by scheme or by an audio or video ending on the url's path.
 */
package com.baidu.mobads.remote.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView with JavaScript on, and the url tests that ad pages and landing pages share.
 */
public class BaseWebView extends WebView {
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ogg", ".aac", ".amr", ".m4a", ".mid"};
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".avi", ".flv", ".mkv", ".mov", ".rmvb", ".webm"};

    public BaseWebView(Context context, boolean enableCache, boolean enableZoom) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE still lets pages load from the network but never answers from the cache,
        // so each load fetches fresh content.
        settings.setCacheMode(enableCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(enableZoom);
        settings.setBuiltInZoomControls(enableZoom);
    }

    /** A url that the WebView does not show itself: not http(s), or a media file. */
    public static boolean isExternalUrl(String url) {
        // A url with no scheme, such as "page.html", gives a null scheme, fails both checks and so
        // counts as external.
        String scheme = Uri.parse(url).getScheme();
        return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                || isAudioUrl(url) || isVideoUrl(url);
    }

    public static boolean isAudioUrl(String url) {
        return hasExtension(url, AUDIO_EXTENSIONS);
    }

    public static boolean isVideoUrl(String url) {
        return hasExtension(url, VIDEO_EXTENSIONS);
    }

    private static boolean hasExtension(String url, String[] extensions) {
        String path = Uri.parse(url).getPath();
        // Opaque uris such as "mailto:a" have a null path and never match an extension.
        if (path == null) return false;
        path = path.toLowerCase();
        for (String ext : extensions) {
            if (path.endsWith(ext)) return true;
        }
        return false;
    }
}
