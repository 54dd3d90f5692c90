/*
 * Keeps per-package download state as one JSON object string under the key "pkgs" in a private
 * SharedPreferences file, with package names as keys. Each save reads the whole string, changes
 * one entry and writes it all back, and each read parses it again, so nothing is held in memory.
 * Parse failures are logged and give empty results instead of exceptions.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.mobads.remote.util.AdLogger;

public final class PrefsHelper {

	/**
	 * Returns the packages whose dl is neither 3 nor 5, reduced to the fields restoreTask checks;
	 * one bad entry is skipped, and an unreadable string gives an empty array.
	 */
	public static JSONArray listPending(Context appContext){
		 JSONArray pending = new JSONArray();
		 SharedPreferences prefs = appContext.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
		 try{
			 JSONObject pkgs = new JSONObject(prefs.getString("pkgs", "{}"));
			 Iterator<?> iter = pkgs.keys();
			 while(iter.hasNext()){
				 try{
					 String pkg = (String)iter.next();
					 JSONObject pkgState = (JSONObject) pkgs.get(pkg);
					 int dl = pkgState.getInt("dl");
					 if ((dl != 3) && (dl != 5)) {
						 JSONObject jo = new JSONObject();
						 jo.put("adid", pkgState.get("adid"));
						 jo.put("url", pkgState.get("url"));
						 jo.put("name", pkgState.get("name"));
						 jo.put("title", pkgState.get("title"));
						 jo.put("pkg", pkg);
						 pending.put(jo);
					 }
				 }catch(Exception e){
					 AdLogger.log("PrefsHelper", e.getMessage());
				 }
			 }
		 }catch(Exception ex){
			 AdLogger.log("PrefsHelper", ex.getMessage());
		 }
		 return pending;
	}

	/**
	 * An unknown package or a parse error gives an empty object, so callers' opt lookups fall back
	 * to their defaults.
	 */
	public static JSONObject getPkgState(Context context, String pkg) {
		   SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
		   try{
			   JSONObject allPkgs = new JSONObject(prefs.getString("pkgs", "{}"));
			   JSONObject curJo = allPkgs.optJSONObject(pkg);
			   if(curJo != null){
				   return curJo;
			   }
		   }catch(Exception e){
			 AdLogger.log("PrefsHelper ", e.getMessage());
		   }
		   return new JSONObject();
	}

        public static void savePkgState(Context context, String pkg, int dl, int adId, String url, String name, String title, long contentLength) {
		       // Nothing is stored for a null or empty package or an adId of -1.
		       if ((pkg != null) && (!"".equals(pkg)) && (adId != -1)) {
			 try {
			           SharedPreferences prefs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
			           JSONObject pkgs = new JSONObject(prefs.getString("pkgs", "{}"));
			           JSONObject pkgState;
			           if (pkgs.has(pkg))
			             pkgState = pkgs.getJSONObject(pkg);
			           else {
			             pkgState = new JSONObject();
			           }
		 
			           pkgState.put("dl", dl);
			           pkgState.put("is", 0);
			           pkgState.put("adid", adId);
			           pkgState.put("url", url);
			           pkgState.put("name", name);
			           pkgState.put("title", title);
			           pkgState.put("dlTunnel", 3);
			           // A length of zero or less leaves any earlier stored value, so a restart
			           // with -1 keeps the known size.
			           if (contentLength > 0L) {
			             pkgState.put("contentLength", contentLength);
			           }
			           pkgs.put(pkg, pkgState);
			           SharedPreferences.Editor editor = prefs.edit();
			           editor.putString("pkgs", pkgs.toString());
			           // commit writes synchronously, so a getPkgState call that follows sees the
			           // new state.
			           editor.commit();
			       } catch (Exception ex) {
			           AdLogger.log("PrefsHelper", ex.toString());
			       }
		      }
	}

}
