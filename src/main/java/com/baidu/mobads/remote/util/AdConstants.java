package com.baidu.mobads.remote.util;

import java.util.HashMap;
import java.util.Map;

public final class AdConstants {
	public static final Object sdkVersion = "3.32";
	public static String productId = "androidvideo_1.0";
	public static final Object platform = "android";
	public static int minSdkLevel = 5;
	public static int buildNumber = 3468;
	public static final Map<Integer, String> extraParams = new HashMap();
	public static int flags = 0;
	public static final Object WRAPPER = platform;
	public static final Object WRAPPER_VER = sdkVersion;
	public static final Object N_VALUE = buildNumber;
	// 1: pictures come back in memory, 2: as a file URI; anything else keeps ImageActivity's default
	public static int takePictureMode = 0;
	// port of the local server that serves AdUtils.getImageDir to the ad page
	public static int serverPort = 10190;
}
