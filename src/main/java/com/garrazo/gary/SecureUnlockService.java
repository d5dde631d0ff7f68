/*
 * An NFC host card emulation service that answers reader commands by passing them to a
 * SecureUnlock instance built from login values kept in shared preferences. onCreate reads the id,
 * token, key and certificate and builds that instance only when all four are present.
 * processCommandApdu then hands each command to it and returns null, sending the reply later
 * through sendResponseApdu once the asynchronous result arrives. onDeactivated disposes the
 * pending subscription. Progress and errors go to JavaScript as device events, but only after a
 * React context has been set through the one-argument constructor.
 */
package com.garrazo.gary;

import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import de.kisi.android.st2u.Login;
import de.kisi.android.st2u.SecureUnlock;
import de.kisi.android.st2u.UnlockError;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SecureUnlockService extends HostApduService {
    private static final String PREFS_NAME = "KisiPrefs";
    private static final String PREF_CERTIFICATE = "certificate";
    private static final String PREF_ID = "id";
    private static final String PREF_KEY = "key";
    private static final String PREF_TOKEN = "token";
    /**
     * Static so a context given to an instance made with the context constructor is also seen by
     * the instance the system creates with the no-argument one; while it is null, events are
     * dropped.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Subscription for the command being handled; it is replaced on each command and disposed on
     * deactivation.
     */
    private Disposable disposable;
    private SecureUnlock secureUnlock;

    public SecureUnlockService() {
    }

    public SecureUnlockService(ReactApplicationContext context) {
        reactContext = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sendEvent("onCreate", "Service created");
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // -1 marks a missing id and is checked below, alongside null for the three strings.
        int id = sharedPreferences.getInt(PREF_ID, -1);
        String token = sharedPreferences.getString(PREF_TOKEN, null);
        String key = sharedPreferences.getString(PREF_KEY, null);
        String certificate = sharedPreferences.getString(PREF_CERTIFICATE, null);
        if (id != -1 && token != null && key != null && certificate != null) {
            // The login supplier ignores the organization id it receives and always returns the
            // stored values; the error callback only logs.
            this.secureUnlock = SecureUnlock.Companion.with(1018, true, this,
                    organizationId -> Maybe.just(new Login(id, token, key, certificate)), new Function1<UnlockError, Unit>() {
                @Override
                public Unit invoke(UnlockError unlockError) {
                    Log.d("SecureUnlock", "Unlock error callback invoked");
                    return Unit.INSTANCE;
                }
            });
            sendEvent("initialize", "Init: SecureUnlock initialized");
            return;
        }
        // secureUnlock stays null on this path, so every later command takes the error branch in
        // processCommandApdu.
        sendEvent("initialize", "Init: SecureUnlock is not initialized due to missing values");
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if (this.secureUnlock == null) {
            sendEvent("error", "Error: SecureUnlock is not initialized");
            // Returning null defers the response, and nothing on this path sends one later.
            return null;
        }
        sendEvent("processCommandApdu", "Processing command APDU");
        // The response is delivered asynchronously through sendResponseApdu.
        DisposableSingleObserver<byte[]> disposableSingleObserver = new DisposableSingleObserver<byte[]>() {
            @Override
            public void onSuccess(byte[] responseApdu) {
                SecureUnlockService.this.sendEvent("processCommandApdu", "Successfully processed command APDU");
                SecureUnlockService.this.sendResponseApdu(responseApdu);
            }

            @Override
            public void onError(Throwable e) {
                SecureUnlockService.this.sendEvent("processCommandApduError", "Error processing command APDU: " + e.getMessage());
                // The error path also calls sendResponseApdu, passing null instead of response
                // bytes.
                SecureUnlockService.this.sendResponseApdu(null);
            }
        };
        // subscribeWith returns the observer itself, which is also the Disposable that
        // onDeactivated cancels.
        this.disposable = this.secureUnlock.handle(commandApdu).subscribeWith(disposableSingleObserver);
        // null tells the platform that the answer will come later from the observer through
        // sendResponseApdu.
        return null;
    }

    @Override
    public void onDeactivated(int reason) {
        String reasonName;
        // Maps the platform's deactivation codes to names for the event text; any other code is
        // reported as "Unknown".
        switch (reason) {
            case DEACTIVATION_LINK_LOSS:
                reasonName = "DEACTIVATION_LINK_LOSS";
                break;
            case DEACTIVATION_DESELECTED:
                reasonName = "DEACTIVATION_DESELECTED";
                break;
            default:
                reasonName = "Unknown";
                break;
        }
        sendEvent("onDeactivated", "Service deactivated with reason: ".concat(reasonName));
        // Disposing stops a command still in progress from sending a response after deactivation.
        if (this.disposable != null && !this.disposable.isDisposed()) {
            this.disposable.dispose();
        }
        this.disposable = null;
    }

    private void sendEvent(String eventName, String data) {
        // With no React context supplied, events are skipped without any error.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
        }
    }
}
