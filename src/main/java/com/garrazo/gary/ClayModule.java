/*
 * Exposes a native SDK to JavaScript as a promise-based module. initializeSDK first makes sure
 * Bluetooth permissions are held, asking the user through the current activity if they are not,
 * and then creates the SDK client that the other methods use. getPublicKey and sendDigitalKey call
 * that client and settle the caller's promise, and sendDigitalKey also pushes progress events to
 * JavaScript through the device event emitter. initializeSDK has to succeed before the other calls
 * can work, because the client stays null until then.
 */
package com.garrazo.gary;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.elririx.claysdk.api.ClayResult;
import com.elririx.claysdk.api.ClaySDK;
import com.elririx.claysdk.api.IClaySDK;
import com.elririx.claysdk.api.IDigitalKeyCallback;
import com.elririx.claysdk.api.error.ClayException;

public class ClayModule extends ReactContextBaseJavaModule {
    /**
     * Static, so every instance shares the context most recently passed to a constructor; the
     * permission checks and event emission all read it.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Null until initializeClay succeeds, and each successful initialization replaces it.
     */
    private IClaySDK claySDK;

    private static final int CLAY_PERMISSION_REQUEST_CODE = 100;

    ClayModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * On Android 12 (API S) and later this needs both the Bluetooth scan and connect grants; below
     * that it returns true without checking, so initializeSDK goes straight to initialization
     * there.
     */
    private boolean hasRequiredPermissions() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    private void requestPermissions(Runnable callback, Promise promise) {
        Activity activity = getCurrentActivity();
        // With no foreground activity no permission dialog can be shown, so nothing is requested
        // and the promise is rejected.
        if (activity == null) {
            promise.reject("init_error", "No activity to ask for permissions");
            return;
        }
        // The activity hands the user's answer back here; the callback runs once the permissions
        // are all granted, and a refusal rejects the promise.
        PermissionListener listener = (requestCode, permissions, grantResults) -> {
            if (hasRequiredPermissions()) {
                callback.run();
            } else {
                promise.reject("init_error", "Permissions not granted");
            }
            return true;
        };

        // The cast assumes the host activity implements PermissionAwareActivity, or a
        // ClassCastException leaves this method before any request is made. Fine location is
        // requested as well, though hasRequiredPermissions checks only the two Bluetooth grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ((PermissionAwareActivity) activity).requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, CLAY_PERMISSION_REQUEST_CODE, listener);
        } else {
            ((PermissionAwareActivity) activity).requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, CLAY_PERMISSION_REQUEST_CODE, listener);
        }
    }

    /**
     * Any exception from SDK creation is rejected with one fixed code and message, so its cause
     * does not reach JavaScript; on success the promise resolves with null.
     */
    private void initializeClay(String apiKey, String installationUID, Promise promise) {
        try {

            claySDK = ClaySDK.init(reactContext, apiKey, installationUID);

            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("init_error", "Unknown error occurred");
        }

    }
    @ReactMethod
    public void initializeSDK(String apiKey, String installationUID, Promise promise) {
        // When permissions are missing, initialization is deferred to the permission listener, and
        // the same promise is settled either there or by a rejection in requestPermissions.
        if (!hasRequiredPermissions()) {
            requestPermissions(() -> initializeClay(apiKey, installationUID, promise), promise);
        } else {
            initializeClay(apiKey, installationUID, promise);
        }
    }

    @ReactMethod
    public void getPublicKey(Promise promise) {
        // Before a successful initializeSDK the client is null, so this call throws a
        // NullPointerException, which the catch turns into an "error" rejection.
        try {
            String key = claySDK.getPublicKey();
            promise.resolve(key);
        } catch (Exception e) {
            promise.reject("error", "Couldn't get public key");
        }
    }

    @ReactMethod
    public void sendDigitalKey(String digitalKey, Promise promise) {
        // Unlike getPublicKey, an uninitialized client is caught up front and given its own
        // rejection message.
        if (claySDK == null) {
            promise.reject("send_key_error", "Clay SDK is not initialized");
            return;
        }
        // The promise is settled from the callback, not when sendDigitalKey returns; only
        // exceptions thrown synchronously by the call reach this catch.
        try {
            claySDK.sendDigitalKey(
                    digitalKey,
                    new IDigitalKeyCallback() {

                        @Override
                        public void onLockFound() {
                            // Lock is found
                            Log.d("sendkey", "Lock found");
                            // Reports progress only; the promise stays pending until success or
                            // failure.
                            emitEvent("LockFound", null);
                        }

                        @Override
                        public void onSuccess(ClayResult result, String auditTrailEvents) {
                            // sending digital key was successful
                            Log.d("sendkey", "Success");
                            // Listeners get the audit-trail events, while the promise resolves with
                            // the result's string form.
                            emitEvent("Success", auditTrailEvents);
                            promise.resolve(result.toString());
                        }

                        @Override
                        public void onFailure(ClayException ce) {
                            // sending digital key has failed
                            Log.d("sendkey", "Failure");
                            emitEvent("Failure", ce.getMessage());
                            promise.reject("send_key_error", ce.getMessage());
                        }
                    });
        } catch (Exception ex) {
            Log.d("sendkey", "Send key error");
            promise.reject("send_key_error", ex.getMessage());
        }
    }

    /**
     * Sends a named event with a string payload, which may be null, to JavaScript listeners
     * subscribed under that name.
     */
    private void emitEvent(String eventName, String eventData) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventData);
    }

    /**
     * JavaScript finds this module under this name.
     */
    @Override
    public String getName() {
        return "ClayModule";
    }
}
