package com.baidu.mobads.remote.util;

import java.util.HashMap;
import java.util.Map;

public final class Config {
	public static final Object sdkVersion = "3.32";
	public static String productId = "androidvideo_1.0";
	public static final Object platform = "android";
	public static int minSdkLevel = 5;
	public static int buildNumber = 3468;
	public static final Map<Integer, String> extraParams = new HashMap();
	public static int flags = 0;
}
