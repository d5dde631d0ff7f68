package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;

import com.elririx.claysdk.api.ClaySDK;
import com.elririx.claysdk.api.IDigitalKeyCallback;
import com.facebook.react.bridge.Promise;
import com.garrazo.gary.ClayModule;
import com.garrazo.gary.ClayPackage;
import com.garrazo.gary.KisiModule;
import com.garrazo.gary.KisiPackage;
import com.garrazo.gary.SecureUnlockService;
import com.oblevex.justinmobile.obscured.HexUtils;
import com.oblevex.justinmobile.sdk.hce.JustinHceService;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.BleLock;
import stubs.NfcLockReader;
import stubs.NfcReader;

/**
 * Runs the app's jobs on the values given as -D properties (see README.md), playing React
 * Native's host, and prints every promise result, event and APDU answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private static String value(String name, String fallback) {
    return System.getProperty(name, fallback);
  }

  private static final String UID = "00112233445566778899AABBCCDDEEFF";

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    try (ReactHost host = new ReactHost(app)) {
      // Save a door-access login.
      KisiModule kisi = host.module(new KisiPackage(), "KisiModule");
      kisi.initialize(value("token", "access-token"), ReactHost.map(
          "id", Integer.parseInt(value("id", "7")),
          "token", value("token", "access-token"),
          "key", value("key", "login-key"),
          "certificate", value("certificate", "certificate")), ReactHost.promise("KisiModule.initialize"));

      // An NFC reader's commands, answered from the saved login.
      NfcReader reader = new NfcReader(Robolectric.buildService(SecureUnlockService.class).create().get());
      for (String apdu : value("apdus", "00A4040005F047415259,80CA000000").split(",")) {
        reader.send(HexUtils.toBytes(apdu));
        System.out.println("APDU " + apdu + " answered " + (reader.answers.isEmpty() ? "nothing" : HexUtils.toHex(reader.answers.remove(0))));
      }
      reader.deactivate(HostApduService.DEACTIVATION_DESELECTED);

      // Start the Clay SDK and give this installation's public key.
      AndroidKeyStoreProvider.install();
      KeyBackend backend = new KeyBackend();
      String installation = value("installationUID", "installation-1");
      ClayModule clay = host.module(new ClayPackage(), "ClayModule");
      clay.initializeSDK(backend.apiKey(), installation, ReactHost.promise("ClayModule.initializeSDK"));
      Promise publicKeyPromise = ReactHost.promise("ClayModule.getPublicKey");
      clay.getPublicKey(publicKeyPromise);
      ArgumentCaptor<String> publicKey = ArgumentCaptor.forClass(String.class);
      Mockito.verify(publicKeyPromise).resolve(publicKey.capture());

      // The backend issues the key for this installation; it opens a lock over Bluetooth LE.
      String digitalKey = backend.issue(publicKey.getValue(), value("digitalKey", "8110" + UID + "8204CAFEBABE"));
      String lockUid = value("lockUid", UID);
      clay.sendDigitalKey(digitalKey, ReactHost.promise("ClayModule.sendDigitalKey"));
      new BleLock(lockUid, "00:11:22:33:44:55").advertise(app);

      // The same key offered to a lock's NFC reader.
      shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
      ClaySDK.init(app, backend.apiKey(), installation)
          .initializeHCEService(digitalKey, ReactHost.recorder(IDigitalKeyCallback.class, "IClaySDK.initializeHCEService"));
      Integer nfcResult = new NfcLockReader(Robolectric.buildService(JustinHceService.class).create().get(), lockUid).unlock();
      System.out.println("NFC lock reader sent result " + nfcResult);
    }
  }
}
