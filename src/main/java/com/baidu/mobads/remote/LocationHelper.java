/*
 * Connects a location client to the page's JS bridge. The constructor tries to load LocationClient
 * through AdView's proxy loader and, if that fails, creates one directly. applyOptions
 * reconfigures the client from JSON options, and buildPositionJson turns the client's result JSON
 * into an object with coords and a timestamp. The public entry points only post tasks to the given
 * handler, so the work runs on that handler's thread.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationClient;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {
    public LocationClient locationClient = null;
    public String str;
    /**
     * This is static, so each new helper overwrites the bridge for all instances.
     */
    static JsInterface jsInterface;
    /**
     * Both stay at -1 until a result is parsed, then keep the last fix across instances.
     */
    static double longitude = -1, latitude = -1;
    Handler handler;
    Context context;

    public LocationHelper(Context context, Handler handler, JsInterface jsInterface) {
        this.jsInterface = jsInterface;
        this.context = context;
        try {
            locationClient = (LocationClient) AdView.getProxyLoader().loadClass("com.baidu.location.LocationClient").getConstructor(Context.class).newInstance(context.getApplicationContext());
        } catch (Exception e) {
            AdLogger.log("AppActivity:宿主app没有嵌入百度地图定位api");
            locationClient = new LocationClient(context.getApplicationContext());
        }

        this.handler = handler;
    }

    final void applyOptions(String optionsStr, boolean partialUpdate) throws JSONException {
        JSONObject options = new JSONObject(optionsStr);
        // The client is stopped before it is reconfigured and is not restarted here.
        locationClient.stop();
        if (partialUpdate) {
            locationClient.setServiceMode(LocServiceMode.Background);
        } else {
            locationClient.setServiceMode(LocServiceMode.Immediat);
        }
        // GPS opens only when high accuracy is requested and ACCESS_FINE_LOCATION is granted; in
        // every other case it is closed.
        if (options.optBoolean("enableHighAccuracy", false) && AdUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            locationClient.openGPS();
        } else
            locationClient.closeGPS();
        locationClient.setProdName(options.optString("prodName", "mobads"));
        locationClient.setCoorType(options.optString("coorType", "bd09ll"));
        locationClient.setTimeSpan(options.optInt("maximumAge", 5000));
    }

    /**
     * Expects input such as {"content":{"radius":"30","point":{"x":"116.3","y":"39.9"}}}, where x
     * becomes longitude and y becomes latitude. Altitude, altitudeAccuracy and speed are fixed at
     * 0. Because coords is attached only after every field has parsed, a JSONException yields an
     * object with just the "error" key.
     */
    String buildPositionJson(String result) {
        JSONObject root = null;


        try {
            root = new JSONObject();
            JSONObject coords = new JSONObject();

            JSONObject pointJs = new JSONObject(result).getJSONObject("content");
            coords.put("accuracy", Double.parseDouble(pointJs.getString("radius")));
            JSONObject point = pointJs.getJSONObject("point");

            longitude = Double.parseDouble(point.getString("x"));
            latitude = Double.parseDouble(point.getString("y"));

            coords.put("longitude", longitude);
            coords.put("latitude", latitude);

            coords.put("altitude", 0);
            coords.put("altitudeAccuracy", 0);
            coords.put("speed", 0);
            root.put("coords", coords);
            root.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            AdLogger.log(e);
            try {
                root.put("error", "获取GPS失败");
            } catch (JSONException e2) {
                AdLogger.log(e);
            }
        }

        return root.toString();

    }

    /**
     * Each of the three entry points posts a task holding this helper to handler and returns at
     * once.
     */
    public void clearWatch() {
        handler.post(new ClearWatchTask(this));
    }

    public void getCurrentPosition(String options, String event) {
        AdLogger.log("getCurrentPosition");

        handler.post(new CurrentPositionTask(this, options, event));
    }

    public void watchPosition(String options, String event) {
        AdLogger.log("watchPosition");
        handler.post(new WatchPositionTask(this, options, event));
    }


}
