package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.nfc.cardemulation.HostApduService;

import com.garrazo.gary.KisiModule;
import com.garrazo.gary.KisiPackage;
import com.garrazo.gary.SecureUnlockService;
import com.oblevex.justinmobile.obscured.HexUtils;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    try (ReactHost host = new ReactHost(app)) {
      // Job 1: save a door-access login.
      KisiModule kisi = host.module(new KisiPackage(), "KisiModule");
      kisi.initialize(value("token", "access-token"), ReactHost.map(
          "id", Integer.parseInt(value("id", "7")),
          "token", value("token", "access-token"),
          "key", value("key", "login-key"),
          "certificate", value("certificate", "certificate")), ReactHost.promise("KisiModule.initialize"));

      // Job 2: an NFC reader's commands, answered from the saved login.
      NfcReader reader = new NfcReader(Robolectric.buildService(SecureUnlockService.class).create().get());
      for (String apdu : value("apdus", "00A4040005F047415259,80CA000000").split(",")) {
        reader.send(HexUtils.toBytes(apdu));
        System.out.println("APDU " + apdu + " answered " + (reader.answers.isEmpty() ? "nothing" : HexUtils.toHex(reader.answers.remove(0))));
      }
      reader.deactivate(HostApduService.DEACTIVATION_DESELECTED);
    }
  }
}
