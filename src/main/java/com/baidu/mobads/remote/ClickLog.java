/*
 * Collects per-ad playback statistics (shows, clicks, durations, close, completion, skips, errors)
 * and turns them into a JSON string together with the ad's click log URL and type. The public
 * constructor takes the URL and type from a VideoAd and stamps the current time; other classes
 * such as SearchClickListener update counters like skipCount directly.
 */
package com.baidu.mobads.remote;

import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.mobads.remote.util.AdLogger;

final class ClickLog {
    private String rawUrl;
    private long createTime;
    private String adType;
    public int clicks;
    public int clickDuration;
    public int closeDuration;
    public boolean closed = false;
    /**
     * Starts at 1, so a new log already counts one show.
     */
    int shows = 1;
    boolean fromPhone;
    int position = 0;
    public boolean completed;
    public long startTime;
    public int skipCount = 0;
    public int errors = 0;

    protected ClickLog() {
    }

    public ClickLog(VideoAd info) {
        this(info.getClickLogUrl(), System.currentTimeMillis(), info.getType());
    }

    private ClickLog(String url, long time, String type) {
        this.rawUrl = url;
        this.createTime = time;
        this.adType = type;
    }

    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("show", this.shows);
            obj.put("click", this.clicks);
            obj.put("durClick", this.clickDuration);
            // Booleans are written as 1 or 0, not as JSON true or false.
            obj.put("close", this.closed ? 1 : 0);
            obj.put("durClose", this.closeDuration);
            obj.put("complete", this.completed ? 1 : 0);
            obj.put("phone", this.fromPhone ? 1 : 0);
            obj.put("start", this.startTime);
            obj.put("error", this.errors);
            obj.put("act", LaunchType.VIDEO.getValue());
            obj.put("sk", this.skipCount);
            obj.put("rawUrl", this.rawUrl);
            obj.put("adType", this.adType);
        } catch (JSONException e) {
            // A failed put is only logged; the returned string then holds the keys added before
            // the failure.
            AdLogger.debug("ClickLog to Json is Error!");
        }
        return obj.toString();
    }
}
