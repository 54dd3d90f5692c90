package com.baidu.mobads.remote.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.mobads.remote.util.AdLogger;

public final class PrefsHelper {

	public static JSONArray listPending(Context appContext){
		 JSONArray localJSONArray = new JSONArray();
		 SharedPreferences prefs1 = appContext.getSharedPreferences("__sdk_remote_dl", 0);
		 try{
			 JSONObject pkgs = new JSONObject(prefs1.getString("pkgs", "{}"));
			 Iterator<?> iter = pkgs.keys();
			 while(iter.hasNext()){
				 try{
					 String pkg = (String)iter.next();
					 JSONObject ja = (JSONObject) pkgs.get(pkg);
					 int dl = ja.getInt("dl");
					 if ((dl != 3) && (dl != 5)) {
						 JSONObject jo = new JSONObject();
						 jo.put("adid", ja.get("adid"));
						 jo.put("url", ja.get("url"));
						 jo.put("name", ja.get("name"));
						 jo.put("title", ja.get("title"));
						 jo.put("pkg", pkg);
						 localJSONArray.put(jo);
					 }
				 }catch(Exception e){
					 AdLogger.log(new Object[]{"PrefsHelper", e.getMessage()});
				 }
			 }
		 }catch(Exception ex){
			 AdLogger.log(new Object[]{"PrefsHelper", ex.getMessage()});
		 }
		 return localJSONArray;
	}

	public static JSONObject getPkgState(Context paramContext, String paramString) {
		   SharedPreferences paramSharedPreferences = paramContext.getSharedPreferences("__sdk_remote_dl", 0);
		   try{
			   JSONObject allPkgs = new JSONObject(paramSharedPreferences.getString("pkgs", "{}"));
			   JSONObject curJo = allPkgs.optJSONObject(paramString);
			   if(curJo != null){
				   return curJo;
			   }
		   }catch(Exception e){
			 AdLogger.log(new Object[]{"PrefsHelper ", e.getMessage()});
		   }
		   return new JSONObject();
	}

        public static void savePkgState(Context context, String pkg, int dl, int adId, String url, String name, String title, long contentLength) {
		       if ((pkg != null) && (!"".equals(pkg)) && (adId != -1)) {
			 try {
			           SharedPreferences localSharedPreferences = context.getSharedPreferences("__sdk_remote_dl", 0);
			           JSONObject localJSONObject1 = new JSONObject(localSharedPreferences.getString("pkgs", "{}"));
			           JSONObject localJSONArray;
			           if (localJSONObject1.has(pkg))
			             localJSONArray = localJSONObject1.getJSONObject(pkg);
			           else {
			             localJSONArray = new JSONObject();
			           }
		 
			           localJSONArray.put("dl", dl);
			           localJSONArray.put("is", 0);
			           localJSONArray.put("adid", adId);
			           localJSONArray.put("url", url);
			           localJSONArray.put("name", name);
			           localJSONArray.put("title", title);
			           localJSONArray.put("dlTunnel", 3);
			           if (contentLength > 0L) {
			             localJSONArray.put("contentLength", contentLength);
			           }
			           localJSONObject1.put(pkg, localJSONArray);
			           SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			           localEditor.putString("pkgs", localJSONObject1.toString());
			           localEditor.commit();
			       } catch (Exception ex) {
			           AdLogger.log(new Object[]{"PrefsHelper", ex.toString()});
			       }
		      }
	}

}
