/*
 * Tests KisiModule's initialize through a ReactHost that builds the module from KisiPackage. A
 * complete login map with id, token, key and certificate should resolve the promise with the same
 * values and write them to the "KisiPrefs" shared preferences. A map missing a field should reject
 * and write nothing. The Bluetooth scan, Bluetooth connect and fine-location permissions decide
 * the path. When they are denied, the module needs a resumed activity to ask for them: it rejects
 * when there is none, and stores the login only after the activity reports them granted. Each test
 * gets a fresh host in setUp, which tearDown closes.
 */
package com.garrazo.gary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class KisiModuleTest {
  /**
   * Granting or denying these on the application's shadow chooses which path initialize takes in
   * each test.
   */
  private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
  private final Application app = RuntimeEnvironment.getApplication();
  private ReactHost host;
  private KisiModule kisi;

  @Before
  public void setUp() {
    host = new ReactHost(app);
    kisi = host.module(new KisiPackage(), "KisiModule");
  }

  @After
  public void tearDown() {
    host.close();
  }

  /**
   * Reads the same preferences file the module writes to, so the assertions see exactly what
   * initialize stored.
   */
  private SharedPreferences prefs() {
    return app.getSharedPreferences("KisiPrefs", Context.MODE_PRIVATE);
  }

  @Test
  public void initializeSavesTheLoginAndResolvesItsValues() {
    shadowOf(app).grantPermissions(PERMISSIONS);
    Promise promise = ReactHost.promise("initialize");
    kisi.initialize("t", ReactHost.map("id", 7, "token", "tok", "key", "k", "certificate", "cert"), promise);

    ArgumentCaptor<ReadableMap> resolved = ArgumentCaptor.forClass(ReadableMap.class);
    // The captor takes the ReadableMap given to resolve, so each field can be compared with the
    // value that was sent in.
    verify(promise).resolve(resolved.capture());
    assertEquals(7, resolved.getValue().getInt("id"));
    assertEquals("tok", resolved.getValue().getString("token"));
    assertEquals("k", resolved.getValue().getString("key"));
    assertEquals("cert", resolved.getValue().getString("certificate"));
    // A default of -1 makes a missing id fail the check rather than read as 0.
    assertEquals(7, prefs().getInt("id", -1));
    assertEquals("tok", prefs().getString("token", null));
    assertEquals("k", prefs().getString("key", null));
    assertEquals("cert", prefs().getString("certificate", null));
  }

  @Test
  public void aConfigWithAFieldMissingRejectsAndStoresNothing() {
    shadowOf(app).grantPermissions(PERMISSIONS);
    Promise promise = ReactHost.promise("initialize");
    // The map lacks "certificate", so the promise should be rejected with the code "Initialization
    // error" and the preferences file should stay empty.
    kisi.initialize("t", ReactHost.map("id", 7, "token", "tok", "key", "k"), promise);

    verify(promise).reject(eq("Initialization error"), any(Exception.class));
    assertTrue(prefs().getAll().isEmpty());
  }

  @Test
  public void withoutPermissionsTheActivityIsAskedAndTheLoginIsStoredOnceTheyAreGranted() {
    // Permissions are denied and no activity has been resumed on the host context, so the module
    // has nowhere to ask and should reject at once.
    shadowOf(app).denyPermissions(PERMISSIONS);
    Promise noActivity = ReactHost.promise("initialize");
    kisi.initialize("t", ReactHost.map("id", 7, "token", "tok", "key", "k", "certificate", "cert"), noActivity);
    verify(noActivity).reject("Initialization error", "No activity to ask for permissions");
    // Android answers one request an activity at a time, so each answer comes to its own activity.
    ReactHost.PermissionActivity refusing = Robolectric.buildActivity(ReactHost.PermissionActivity.class).setup().get();
    host.context.onHostResume(refusing);
    Promise refused = ReactHost.promise("initialize");
    kisi.initialize("t", ReactHost.map("id", 7, "token", "tok", "key", "k", "certificate", "cert"), refused);
    // Request code 101 with every result -1 (PERMISSION_DENIED) plays the user refusing. The
    // promise should be rejected and nothing stored.
    refusing.onRequestPermissionsResult(101, PERMISSIONS, new int[] {-1, -1, -1});
    verify(refused).reject("Initialization error", "Permissions not granted");
    assertTrue(prefs().getAll().isEmpty());

    ReactHost.PermissionActivity activity = Robolectric.buildActivity(ReactHost.PermissionActivity.class).setup().get();
    host.context.onHostResume(activity);
    Promise promise = ReactHost.promise("initialize");
    kisi.initialize("t", ReactHost.map("id", 7, "token", "tok", "key", "k", "certificate", "cert"), promise);
    // The module asked the resumed activity with request code 101, and nothing may be stored while
    // that answer is pending.
    assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertTrue(prefs().getAll().isEmpty());
    // The grants are also set on the application before the answer is delivered. new int[3] holds
    // three zeros, each PERMISSION_GRANTED.
    shadowOf(app).grantPermissions(PERMISSIONS);
    activity.onRequestPermissionsResult(101, PERMISSIONS, new int[3]);
    verify(promise).resolve(any());
    assertEquals("tok", prefs().getString("token", null));
  }
}
