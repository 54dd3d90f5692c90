/*
 * Parses one video ad from JSON into immutable fields, with only the video URL replaceable later.
 * Required keys are read with getString, so a missing key makes construction throw JSONException.
 */
package com.baidu.mobads.remote;

import android.content.Context;

import com.baidu.mobads.remote.util.AdUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频广告数据
 */
final class VideoAd {
    private final String id;
    private final String clickUrl;
    private final String clickLogUrl;
    private String videoUrl;
    private String picUrl;
    private final String phone;
    private final String type;
    private String summary;
    /**
     * True when the raw w_picurl ends in ".gif", ignoring case and surrounding spaces.
     */
    private final boolean gif;

    VideoAd(Context appContext, String jsonStr) throws JSONException {
        this(appContext, new JSONObject(jsonStr));
    }

    /**
     * 从json数据构造视频广告
     * @param json
     * @throws JSONException
     */
    VideoAd(Context appContext, JSONObject json) throws JSONException {
        id = json.getString("id");
        clickUrl = json.getString("curl");
        clickLogUrl = json.getString("clklogurl");
        // Both video and picture URLs are trimmed before resolvePath runs on them.
        videoUrl = AdUtils.resolvePath(appContext, json.getString("vurl").trim());
        phone = json.getString("phone");
        type = json.getString("type");

        // Only type "video" gets picUrl and summary; for other types both stay null.
        if (type.equals("video")){
            picUrl = AdUtils.resolvePath(appContext, json.getString("w_picurl").trim());
            try{
                // "sk" is optional: a missing key is swallowed and summary stays null, and any
                // "{empty}" marker is removed from it.
                summary = json.getString("sk");
                if(summary != null ){
                    summary=summary.replace("{empty}", "");
                }
            }catch(Exception e){

            }
        }

        // Computed for every type, so w_picurl is required even when type is not "video".
        gif = json.getString("w_picurl").toLowerCase().trim().endsWith(".gif");
    }

    String getType(){
        return type;
    }

    /**
     * Replaces the path set by the constructor; getVideoUrl returns the new value.
     */
    public void setVideoUrl(String url){
        videoUrl = url;
    }

    boolean isGif() {
        return gif;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getId() {
        return id;
    }

    public String getSummary() {
        return summary;
    }

    String getClickLogUrl() {
        return clickLogUrl;
    }

    String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        return String.format("[VideoAd@%s] %s", id, videoUrl);
    }
}
