/*
 * Exposes a promise-based initialize call to JavaScript. It first makes sure Bluetooth and
 * location permissions are held, asking through the current activity if they are not. It then
 * stores the id, token, key and certificate from the given config map in private shared
 * preferences. The promise resolves with a copy of those four values, or it rejects when there is
 * no activity, when permissions are refused, or when reading or storing fails.
 */
package com.garrazo.gary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public class KisiModule extends ReactContextBaseJavaModule  {
    /**
     * Static, so all instances share the context from the latest constructor call; the permission
     * checks and the preferences lookup use it.
     */
    private static ReactApplicationContext reactContext;

    /**
     * File name and keys of the preferences that initializeKisi writes.
     */
    private static final String PREFS_NAME = "KisiPrefs";
    private static final String PREF_ID = "id";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_KEY = "key";
    private static final String PREF_CERTIFICATE = "certificate";

    private static final int KISI_PERMISSION_REQUEST_CODE = 101;

    public KisiModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Checks the same set that requestPermissions asks for, so the listener's recheck matches the
     * dialog: three grants from API S on, and fine location alone before that.
     */
    private boolean hasRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } else {
            return ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestPermissions(Runnable callback, Promise promise) {
        Activity activity = getCurrentActivity();
        // With no foreground activity no permission dialog can be shown, so nothing is requested
        // and the promise is rejected.
        if (activity == null) {
            promise.reject("Initialization error", "No activity to ask for permissions");
            return;
        }
        // The activity hands the user's answer back here; the callback runs once the permissions
        // are all granted, and a refusal rejects the promise.
        PermissionListener listener = (requestCode, permissions, grantResults) -> {
            if (hasRequiredPermissions()) {
                callback.run();
            } else {
                promise.reject("Initialization error", "Permissions not granted");
            }
            return true;
        };

        // The cast assumes the host activity implements PermissionAwareActivity, or a
        // ClassCastException leaves this method before any request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ((PermissionAwareActivity) activity).requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, KISI_PERMISSION_REQUEST_CODE, listener);
        } else {
            ((PermissionAwareActivity) activity).requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, KISI_PERMISSION_REQUEST_CODE, listener);
        }
    }

    private void initializeKisi(String accessToken, ReadableMap config, Promise promise) {
        try {
            // All four values are read before the editor is created, so if a read throws, nothing
            // is stored and the promise is rejected with that exception.
            int configId = config.getInt("id");
            String token = config.getString("token");
            String key = config.getString("key");
            String certificate = config.getString("certificate");

            SharedPreferences.Editor editor = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(PREF_ID, configId);
            editor.putString(PREF_TOKEN, token);
            editor.putString(PREF_KEY, key);
            editor.putString(PREF_CERTIFICATE, certificate);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the values can be read right away.
            editor.apply();

            // The resolved map mirrors what was stored: for a config with id 7 and three strings,
            // JavaScript gets back id 7 and the same three strings.
            WritableMap configMap = Arguments.createMap();
            configMap.putInt("id", configId);
            configMap.putString("token", token);
            configMap.putString("key", key);
            configMap.putString("certificate", certificate);

            promise.resolve(configMap);
        } catch (Exception e) {
            promise.reject("Initialization error", e);
        }
    }

    @ReactMethod
    public void initialize(String accessToken, ReadableMap config, Promise promise) {
        // Without permissions, storing is deferred to the permission listener, which runs it with
        // the same promise only if every required permission is then granted.
        if (!hasRequiredPermissions()) {
            requestPermissions(() -> initializeKisi(accessToken, config, promise), promise);
        } else {
            initializeKisi(accessToken, config, promise);
        }
    }

    @Override
    public String getName() {
        return "KisiModule";
    }
}
