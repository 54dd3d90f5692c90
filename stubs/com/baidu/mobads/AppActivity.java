// Stand-in for the host app's proxy activity (part of the host, not of this SDK): it creates the
// SDK class named by the "remote_activity" extra with its (Activity) constructor and forwards its
// lifecycle, key, result and menu calls to it.
package com.baidu.mobads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.reflect.Method;

public class AppActivity extends Activity {
    private Object remote;

    private Object forward(String name, Class<?>[] types, Object... args) {
        for (Class<?> c = remote.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(remote, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            remote = Class.forName(getIntent().getStringExtra("remote_activity"))
                    .getConstructor(Activity.class).newInstance(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        forward("onCreate", new Class<?>[]{Bundle.class}, savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Object handled = forward("onKeyDown", new Class<?>[]{int.class, KeyEvent.class}, keyCode, event);
        return Boolean.TRUE.equals(handled) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        forward("onPause", new Class<?>[0]);
    }

    @Override
    protected void onDestroy() {
        forward("onDestroy", new Class<?>[0]);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        forward("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Object shown = forward("onCreateOptionsMenu", new Class<?>[]{Menu.class}, menu);
        return shown == null ? super.onCreateOptionsMenu(menu) : (Boolean) shown;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Object shown = forward("onPrepareOptionsMenu", new Class<?>[]{Menu.class}, menu);
        return shown == null ? super.onPrepareOptionsMenu(menu) : (Boolean) shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Object handled = forward("onOptionsItemSelected", new Class<?>[]{MenuItem.class}, item);
        return Boolean.TRUE.equals(handled) || super.onOptionsItemSelected(item);
    }
}
