package com.baidu.mobads.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobads.remote.AdView;

/**
 * The example host: an app screen that shows one AdView and prints each action the ad sends.
 */
public class ExampleHostActivity extends Activity implements Handler.Callback {
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adView = new AdView(this, this, false, 0, "example-app-id");
        setContentView(adView);
    }

    @Override
    public boolean handleMessage(Message msg) {
        System.out.println("host saw: " + msg.getData().getString("method"));
        return true;
    }
}
