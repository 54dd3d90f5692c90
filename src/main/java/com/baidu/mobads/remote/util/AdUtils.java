package com.baidu.mobads.remote.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.baidu.mobads.remote.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Static helpers shared by the SDK's parts: bitmaps, intents, permissions, reflection into the
 * host, HTTP and the cache files in the app's files dir.
 */
public final class AdUtils {
    /** Prefix of every cache file; CacheFileFilter counts only these. */
    private static final String CACHE_PREFIX = "__sdk_";

    private AdUtils() {
    }

    /** Decodes the bitmap at url; unscaled gives its raw pixel size. Null when it cannot be read. */
    public static Bitmap getBitmap(URL url, boolean scaled) {
        if (url == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = scaled;
        try (InputStream in = url.openStream()) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            AdLogger.log(e);
            return null;
        }
    }

    /** Joins k, v, k, v… into "k=v&k=v" for a log record. */
    public static String buildParams(String[] pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(pairs[i]).append('=').append(Uri.encode(pairs[i + 1]));
        }
        return sb.toString();
    }

    /** Makes text safe inside a single-quoted JavaScript string. */
    public static String escapeForJs(String text) {
        if (text == null) return "";
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void callPhone(Context context, String phone) {
        openBrowser(context, phone.startsWith("tel:") ? phone : "tel:" + phone);
    }

    /** True when the host declares the proxy activity that shows in-app pages. */
    public static boolean canOpenInApp(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.baidu.mobads.AppActivity");
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls className.method in the host through the loader of these classes. params is split on
     * "|||"; "{activity}" stands for context, every other part is passed as a String. A class the
     * host lacks is only logged.
     */
    public static Object invokeRemoteMethod(Context context, String className, String method, String params) {
        String[] parts = params.split("\\|\\|\\|");
        Object[] args = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            args[i] = "{activity}".equals(parts[i]) ? context : parts[i];
        }
        try {
            Class<?> cls = Class.forName(className, true, AdView.getProxyLoader());
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.newInstance();
                    return m.invoke(target, args);
                }
            }
            AdLogger.log("invokeRemoteMethod: no method", className, method);
        } catch (Exception e) {
            AdLogger.log("invokeRemoteMethod", className, method, e);
        }
        return null;
    }

    /** MD5 of url, as lower-case hex. */
    public static String hashUrl(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static HttpURLConnection openConnection(Context context, String url, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    /** The cache file name for url: the prefix, then its hash, then its extension; a value with no scheme names the file itself. */
    public static String getFileName(String url) {
        if (Uri.parse(url).getScheme() == null) return url;
        String path = Uri.parse(url).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        String ext = dot >= 0 && path.indexOf('/', dot) < 0 ? path.substring(dot) : "";
        return CACHE_PREFIX + hashUrl(url) + ext;
    }

    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getPath();
    }

    /** Where the cache keeps the file for url. */
    public static String resolvePath(Context context, String url) {
        return getFilePath(context, getFileName(url));
    }

    private static File cacheFile(boolean external, Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static boolean fileExists(boolean external, Context context, String name) {
        return cacheFile(external, context, name).exists();
    }

    public static boolean touchFile(boolean external, Context context, String name) {
        return cacheFile(external, context, name).setLastModified(System.currentTimeMillis());
    }

    public static boolean deleteFile(boolean external, Context context, String name) {
        return cacheFile(external, context, name).delete();
    }

    /** Fetches url into the named file, through a temporary file so no partial file is left. */
    public static void downloadFile(boolean external, Context context, URL url, String name) throws IOException {
        File target = cacheFile(external, context, name);
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = openConnection(context, url.toString(), 40000, 60000);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            copy(in, out);
        } catch (IOException e) {
            temp.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        if (!temp.renameTo(target)) throw new IOException("cannot rename " + temp);
    }

    public static byte[] readGif(boolean external, Context context, String name) {
        try (InputStream in = new FileInputStream(cacheFile(external, context, name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            AdLogger.log(e);
            return null;
        }
    }

    /** Downloads are allowed while a network is up. */
    public static boolean canDownload(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The folder that the local file server serves to ad pages, in either picture mode. */
    public static String getImageDir(boolean fileUriMode, Context context) {
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Moves file from into folder toDir (or onto it, when it is not a folder), copying across file systems. */
    public static boolean moveFile(boolean overwrite, String from, String toDir) {
        File src = new File(from);
        File dest = new File(toDir);
        if (dest.isDirectory()) dest = new File(dest, src.getName());
        if (dest.exists() && overwrite) dest.delete();
        if (src.renameTo(dest)) return true;
        if (dest.exists()) return false;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        } catch (IOException e) {
            AdLogger.log(e);
            return false;
        }
        return src.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }
}
