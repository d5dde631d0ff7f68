/*
 * Runs the React Native module and the SDK under Robolectric against a test key backend, a
 * simulated BLE lock and a simulated NFC lock reader. Before each test, setUp installs the
 * key-store stub, grants the Bluetooth scan and connect permissions and builds a fresh module;
 * tearDown closes the host. Keys come from the backend's issue for the public key that
 * initializeSDK and getPublicKey yield for an installation id, and go through sendDigitalKey,
 * whose mock promise each test checks for its resolve or its reject code and message. host.events
 * lists, in order, the events the host received.
 */
package com.garrazo.gary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.elririx.claysdk.api.ClayResult;
import com.elririx.claysdk.api.ClaySDK;
import com.elririx.claysdk.api.IClaySDK;
import com.elririx.claysdk.api.IDigitalKeyCallback;
import com.facebook.react.bridge.Promise;
import com.oblevex.justinmobile.sdk.hce.JustinHceService;
import com.virgilsecurity.sdk.crypto.VirgilCrypto;
import com.virgilsecurity.sdk.crypto.exceptions.CryptoException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.List;

import example.KeyBackend;
import example.ReactHost;
import stubs.AndroidKeyStoreProvider;
import stubs.BleLock;
import stubs.NfcLockReader;

@RunWith(RobolectricTestRunner.class)
public class ClayModuleTest {
  private static final String UID = "00112233445566778899AABBCCDDEEFF";
  /**
   * Two primitive tags in TagCodec's layout: head 81 with length 10 (16 bytes), holding UID; then
   * head 82 with length 04, holding four bytes.
   */
  private static final String KEY = "8110" + UID + "8204CAFEBABE";
  private final Application app = RuntimeEnvironment.getApplication();
  private ReactHost host;
  private ClayModule clay;
  private KeyBackend backend;

  @Before
  public void setUp() throws Exception {
    AndroidKeyStoreProvider.install();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    host = new ReactHost(app);
    clay = host.module(new ClayPackage(), "ClayModule");
    backend = new KeyBackend();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /**
   * Initializes the SDK for installationUID, then captures the string that getPublicKey resolves
   * with; verify fails the test if resolve was never called.
   */
  private String initializedPublicKey(String installationUID) throws Exception {
    clay.initializeSDK(backend.apiKey(), installationUID, ReactHost.promise("initializeSDK"));
    Promise promise = ReactHost.promise("getPublicKey");
    clay.getPublicKey(promise);
    ArgumentCaptor<String> key = ArgumentCaptor.forClass(String.class);
    verify(promise).resolve(key.capture());
    return key.getValue();
  }

  private Promise send(String digitalKey) {
    Promise promise = ReactHost.promise("sendDigitalKey");
    clay.sendDigitalKey(digitalKey, promise);
    return promise;
  }

  @Test
  public void initializationMakesOneInstallationKeyAndKeepsItEncrypted() throws Exception {
    String publicKey = initializedPublicKey("installation-1");

    // A second initialize with the same installation id must give the same public key, so the key
    // pair is made only once.
    assertEquals(publicKey, initializedPublicKey("installation-1"));
    String stored = app.getSharedPreferences("ClaySDKPrefs", 0).getString("private_key_installation-1", null);
    byte[] storedBytes = Base64.getMimeDecoder().decode(stored);
    // Importing the stored bytes as a plain private key must fail, which shows the stored form is
    // not the raw key.
    assertThrows(CryptoException.class, () -> new VirgilCrypto().importPrivateKey(storedBytes));
  }

  @Test
  public void withAnEmptyOrBadApiKeyTheSdkStaysNull() {
    // Both an empty key and a malformed one: initialize still resolves with null, but getPublicKey
    // and sendDigitalKey reject afterwards.
    for (String apiKey : new String[] {"", "bm90IGEga2V5"}) {
      Promise init = ReactHost.promise("initializeSDK");
      clay.initializeSDK(apiKey, "installation-1", init);
      verify(init).resolve(null);
      Promise publicKey = ReactHost.promise("getPublicKey");
      clay.getPublicKey(publicKey);
      verify(publicKey).reject("error", "Couldn't get public key");
      verify(send("irrelevant")).reject("send_key_error", "Clay SDK is not initialized");
    }
  }

  @Test
  public void keysThatFailVerificationDecryptionOrValidityAreRejectedBeforeAnyBluetoothWork() throws Exception {
    String publicKey = initializedPublicKey("installation-1");
    byte[] tampered = Base64.getDecoder().decode(backend.issue(publicKey, KEY));
    // Flipping the lowest bit of the last byte must break verification, which is reported as
    // INVALID_BASE64_DIGITAL_KEY (1004).
    tampered[tampered.length - 1] ^= 1;
    verify(send(Base64.getEncoder().encodeToString(tampered)))
        .reject("send_key_error", "INVALID_BASE64_DIGITAL_KEY (1004)");

    String otherInstallation = initializedPublicKey("installation-2");
    // The key below is issued for installation-2's public key while installation-1 is active, so
    // decryption fails with 1005.
    clay.initializeSDK(backend.apiKey(), "installation-1", ReactHost.promise("initializeSDK"));
    verify(send(backend.issue(otherInstallation, KEY))).reject("send_key_error", "DIGITAL_KEY_DECRYPT_FAILED (1005)");

    // This key decrypts but holds only the UID tag, without the 82 tag, so the validity check
    // rejects it with 1003.
    verify(send(backend.issue(publicKey, "8110" + UID))).reject("send_key_error", "INVALID_DIGITAL_KEY (1003)");
    // None of the three rejections emitted an event, so each one came before any lock was looked
    // for.
    assertTrue(host.events.isEmpty());
  }

  @Test
  public void aKeySentOverBluetoothOpensItsLockAndSettlesThePromise() throws Exception {
    String digitalKey = backend.issue(initializedPublicKey("installation-1"), KEY);
    Promise promise = send(digitalKey);
    // The key is sent before the lock advertises, so the scan is already running when the lock
    // appears.
    new BleLock(UID, "00:11:22:33:44:01").advertise(app);

    verify(promise).resolve("ACCEPTED");
    assertEquals(List.of("LockFound: null", "Success: " + UID), host.events);
  }

  @Test
  public void aLockResultThatCannotBeMappedIsAGeneralConnectionFailure() throws Exception {
    String digitalKey = backend.issue(initializedPublicKey("installation-1"), KEY);
    Promise promise = send(digitalKey);
    BleLock lock = new BleLock(UID, "00:11:22:33:44:02");
    // Per OpResult.getGroup, 0x7F lies outside both the accepted range (0x00-0x0F) and the
    // rejected range (0x10-0x1F) and is UNKNOWN; the test expects this to surface as
    // CONNECTION_GENERAL (400).
    lock.setFixedResult(0x7F);
    lock.advertise(app);

    verify(promise).reject("send_key_error", "CONNECTION_GENERAL (400)");
    assertEquals(List.of("LockFound: null", "Failure: CONNECTION_GENERAL (400)"), host.events);
  }

  @Test
  public void theNfcReaderIsOfferedTheKeyThroughTheSdk() throws Exception {
    // Reports host card emulation as present before the SDK's HCE service is initialized.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
    IClaySDK sdk = ClaySDK.init(app, backend.apiKey(), "installation-1");
    IDigitalKeyCallback callback = Mockito.mock(IDigitalKeyCallback.class);
    sdk.initializeHCEService(backend.issue(sdk.getPublicKey(), KEY), callback);

    // The reader drives a JustinHceService built by Robolectric, so the key goes through
    // processCommandApdu just as it would with a real reader.
    new NfcLockReader(Robolectric.buildService(JustinHceService.class).create().get(), UID).unlock();
    verify(callback).onLockFound();
    verify(callback).onSuccess(ClayResult.ACCEPTED, UID);
  }

  @Test
  public void withoutPermissionsTheSdkStartsOnceTheyAreGranted() throws Exception {
    String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    shadowOf(app).denyPermissions(permissions);
    Promise noActivity = ReactHost.promise("initializeSDK");
    clay.initializeSDK(backend.apiKey(), "installation-1", noActivity);
    // With the permissions denied and no activity resumed, initialize rejects at once, because
    // there is nothing to ask from.
    verify(noActivity).reject("init_error", "No activity to ask for permissions");
    ReactHost.PermissionActivity activity = Robolectric.buildActivity(ReactHost.PermissionActivity.class).setup().get();
    host.context.onHostResume(activity);
    Promise init = ReactHost.promise("initializeSDK");
    clay.initializeSDK(backend.apiKey(), "installation-1", init);
    // Once an activity is resumed, the module requests the permissions from it with request code
    // 100.
    assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(permissions);
    // new int[2] is two zeros, which is PERMISSION_GRANTED for both permissions; init resolves
    // only after this result arrives.
    activity.onRequestPermissionsResult(100, permissions, new int[2]);

    verify(init).resolve(null);
    Promise publicKey = ReactHost.promise("getPublicKey");
    clay.getPublicKey(publicKey);
    verify(publicKey).resolve(any(String.class));
  }
}
