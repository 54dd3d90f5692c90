/*
 * Runs a picture request coming from a web page. onCreate reads a token and JSON options from the
 * host activity's intent, then opens either the camera or the gallery. onActivityResult passes
 * each result on to a crop request, and when the crop returns, returnImage encodes the bitmap and
 * sends it to the page through the static jsInterface under the same token. The fields hold the
 * parsed options between these callbacks, so onCreate has to run before any result arrives. The
 * host activity finishes on cancel, on the back key, or after a crop result with extras has been
 * delivered.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.mobads.remote.util.AdConstants;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity  {
    /** The bridge of the page that asked for the picture (set by JsInterface.takePicture). */
    static JsInterface jsInterface;
    /**
     * This stays at -1 until onCreate parses it. In returnImage a value of 0 returns the image
     * inline as base64, and any other value, including -1, takes the file path.
     */
    int destinationType = -1;
    String token;
    /**
     * A JSONException in onCreate stops parsing at the first missing or bad key, so every option
     * after that key keeps these defaults.
     */
    int targetWidth = 100, targetHeight = 100;
    boolean saveToPhotoAlbum = false;
    long timeStamp = 0;
    /**
     * The constructor sets this from AdConstants.takePictureMode: 2 gives true, 1 gives false, and
     * any other value keeps true. It is only passed to AdUtils.getImageDir.
     */
    boolean fileUriMode = true;

    private final Activity activity;

    public ImageActivity(Activity instance) {
        this.activity = instance;
        if (AdConstants.takePictureMode == 2) {
            fileUriMode = true;
        } else if(AdConstants.takePictureMode == 1){
            fileUriMode = false;
        }

    }

    public void onDestroy() {
    }

    @SuppressWarnings("deprecation")
    private void returnImage(int destinationType, Bitmap bitmap) {
        // Builds a JSON object with the keys dataUrl and fileUri. If saveToPhotoAlbum is set, it
        // first writes temp.png to external storage. With destinationType 0, dataUrl holds the PNG
        // as base64 and fileUri is empty. Otherwise it writes temp.png, moves it into the image
        // directory and points fileUri at a local HTTP server on AdConstants.serverPort. Every
        // path ends with fireEvent under token.
        String sdState = Environment.getExternalStorageState();
        boolean isCardExist = Environment.MEDIA_MOUNTED.equals(sdState);
        String temp = Environment.getExternalStorageDirectory() + "/temp.png";
        if (saveToPhotoAlbum) {
            if (isCardExist) {
                saveBitmap(bitmap, temp);
                AdLogger.log("save photo to " + temp);
            }else{
                Toast.makeText(activity, "没有SD卡，无法保存", Toast.LENGTH_LONG).show();
            }
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        byte[] imageByte = stream.toByteArray();
        JSONObject j = new JSONObject();
        if (destinationType == 0) {//处理文件在内存中
            String res = android.util.Base64.encodeToString(imageByte, android.util.Base64.DEFAULT);
            // Base64.DEFAULT breaks the output every 76 characters, so the newlines are removed to
            // give the page one continuous string.
            res = res.replaceAll("\n", "");
            try {
                j.put("dataUrl", res);
                j.put("fileUri", "");
            } catch (JSONException e) {
                AdLogger.log(e);
            }
        } else {//处理文件在文件系统中
            if (isCardExist) {
                saveBitmap(bitmap, temp);
            } else {
                Toast.makeText(activity, "没有SD卡，无法保存", Toast.LENGTH_LONG).show();
            }
            try {
                j.put("dataUrl", "");
                AdLogger.log(AdUtils.moveFile(true, temp, AdUtils.getImageDir(fileUriMode, activity)) + " move from \"" + temp + "\" to \"" + AdUtils.getImageDir(fileUriMode, activity) + "\"");
                // fileUri is filled in even when there was no SD card and nothing was written.
                j.put("fileUri", "http://127.0.0.1:" + AdConstants.serverPort + "/temp.png");
            } catch (JSONException e) {
                AdLogger.log(e);
            }
        }
        jsInterface.fireEvent(token, j.toString());

        AdLogger.log("over_retJS. fireEvent token:" + token + " back:" + j.toString());
    }

    /**
     * Failures are only logged. If the file can't be opened, os stays null, so the finally block
     * skips flush and close and no file is left.
     */
    private void saveBitmap(Bitmap bitmap, String address) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(address);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (FileNotFoundException e) {
            AdLogger.log(e);
        } finally {
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                AdLogger.log(e);
            }
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes the buffer and the
     * given stream. An empty stream gives an empty array.
     */
    public static byte[] readStream(InputStream inStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        byte[] data = outSteam.toByteArray();
        outSteam.close();
        inStream.close();
        return data;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request codes are chained as 1 for the camera, 2 for the gallery and 3 for the crop;
        // only code 3 hands an image back to the page.
        if (resultCode == Activity.RESULT_CANCELED) {
            AdLogger.log("take pic canceled & requestCode:" + requestCode);

            activity.finish();

        } else {
            // The camera result's "data" extra is passed on to a 1:1 crop sized targetWidth x
            // targetHeight; a camera that returns no intent leaves it open, as codes 2 and 3 do.
            if (requestCode == 1 && intent != null) {
                Bitmap bitmap = (Bitmap) intent.getParcelableExtra("data");
                if (bitmap != null) {
                    Intent intent2 = new Intent("com.android.camera.action.CROP");
                    intent2.setType("image/*");
                    intent2.putExtra("data", bitmap);
                    intent2.putExtra("crop", "true");
                    intent2.putExtra("aspectX", 1);
                    intent2.putExtra("aspectY", 1);
                    intent2.putExtra("outputX", targetWidth);
                    intent2.putExtra("outputY", targetHeight);
                    intent2.putExtra("return-data", true);
                    this.activity.startActivityForResult(intent2, 3);
                }
            }

            if (intent != null) {
                if (requestCode == 2) {
                    Intent intent2 = new Intent("com.android.camera.action.CROP");
                    // The gallery result's content Uri is cropped to targetWidth by targetHeight
                    // without the 1:1 aspect extras that the camera path sets.
                    intent2.setDataAndType(intent.getData(), "image/jpeg");
                    intent2.putExtra("crop", "true");
                    intent2.putExtra("outputX", targetWidth);
                    intent2.putExtra("outputY", targetHeight);
                    intent2.putExtra("return-data", true);
                    this.activity.startActivityForResult(intent2, 3);
                }

                if (requestCode == 3) {
                    Bundle extras = intent.getExtras();
                    // A crop result without extras returns nothing and leaves the activity open.
                    if (extras != null) {
                        Bitmap bitmap = (Bitmap) extras.getParcelable("data");
                        returnImage(this.destinationType, bitmap);
                        activity.finish();
                    }
                }
            }
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check ignores auto-repeats while the key is held.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            activity.finish();
            return true;
        }
        return false;

    }

    public void onCreate(Bundle savedInstanceState) {
        Bundle ext = activity.getIntent().getExtras();
        token = ext.getString("token");
        String opt = ext.getString("opt");
        int imgType = -1;
        try {
            JSONObject  jo = new JSONObject(opt);
            // A sourceType of 1 opens the camera and 0 opens the gallery. Any other value, or -1
            // left by a parse failure, starts nothing and leaves the activity waiting.
            imgType = jo.getInt("sourceType");
            destinationType = jo.getInt("destinationType");
            targetWidth = jo.getInt("targetWidth");
            targetHeight = jo.getInt("targetHeight");
            saveToPhotoAlbum = jo.getBoolean("saveToPhotoAlbum");

        } catch (JSONException e) {
            AdLogger.log(e);
        }

        AdLogger.log("getImageType:" + imgType + "   imgType" + destinationType);

        if (imgType == 1) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            this.activity.startActivityForResult(intent, 1);

        } else if (imgType == 0) {
            Intent intent = new Intent("android.intent.action.PICK", null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
            this.activity.startActivityForResult(intent, 2);
        }
    }

}
