/*
 * Drives SecureUnlockService the way an NFC reader would, through an NfcReader that sends command
 * APDUs to a newly created service and collects its answers. A login is saved first by
 * initializing KisiModule with the Bluetooth and location permissions granted. The answers are
 * then compared with an HMAC-SHA256 of the command under that login's key. Each test swaps the I/O
 * scheduler through RxJavaPlugins, either to run work inline or to hold it until triggered.
 * tearDown resets the swap so no replacement carries into later tests. Events are checked by their
 * text in host.events.
 */
package com.garrazo.gary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.nfc.cardemulation.HostApduService;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import example.ReactHost;
import stubs.NfcReader;

@RunWith(RobolectricTestRunner.class)
public class SecureUnlockServiceTest {
  private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xF0, 0x47, 0x41, 0x52, 0x59};
  private static final byte[] COMMAND = {(byte) 0x80, (byte) 0xCA, 0x00, 0x00, 0x00};
  private final Application app = RuntimeEnvironment.getApplication();
  private ReactHost host;

  @Before
  public void setUp() {
    host = new ReactHost(app);
    new KisiPackage().createNativeModules(host.context);
  }

  @After
  public void tearDown() {
    host.close();
    RxJavaPlugins.reset();
  }

  /**
   * Each call builds and creates a new service, so no reader shares state with an earlier one.
   */
  private NfcReader readerForNewService() {
    return new NfcReader(Robolectric.buildService(SecureUnlockService.class).create().get());
  }

  private void saveLogin(String key) {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    host.<KisiModule>module(new KisiPackage(), "KisiModule").initialize("t",
        ReactHost.map("id", 7, "token", "tok", "key", key, "certificate", "cert"), ReactHost.promise("initialize"));
  }

  @Test
  public void aReaderIsAnsweredFromTheSavedLogin() throws Exception {
    // Trampoline runs I/O work on the calling thread, so each answer is produced while send is
    // still running.
    RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    saveLogin("login-key");
    NfcReader reader = readerForNewService();
    reader.send(SELECT);
    reader.send(COMMAND);

    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("login-key".getBytes(), "HmacSHA256"));
    byte[] hmac = mac.doFinal(COMMAND);
    // The expected answer is the 32-byte HMAC followed by the status 90 00. copyOf pads the array
    // to 34 bytes with zeros, so setting index 32 to 0x90 leaves index 33 as 00.
    byte[] expected = java.util.Arrays.copyOf(hmac, hmac.length + 2);
    expected[hmac.length] = (byte) 0x90;
    assertEquals(2, reader.answers.size());
    // The SELECT gets only the status bytes 90 00, with no HMAC in front.
    assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, reader.answers.get(0));
    assertArrayEquals(expected, reader.answers.get(1));
    assertTrue(host.events.contains("initialize: Init: SecureUnlock initialized"));
    assertTrue(host.events.contains("processCommandApdu: Successfully processed command APDU"));
  }

  @Test
  public void withNoLoginSavedACommandGetsTheErrorEventAndNoAnswer() {
    NfcReader reader = readerForNewService();
    reader.send(COMMAND);

    assertTrue(reader.answers.isEmpty());
    assertTrue(host.events.contains("error: Error: SecureUnlock is not initialized"));
  }

  @Test
  public void deactivationCancelsAPendingAnswer() {
    // A TestScheduler holds the answer's work until triggerActions is called, so the reader can
    // deactivate while the command is still pending.
    TestScheduler io = new TestScheduler();
    RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
    saveLogin("login-key");
    NfcReader reader = readerForNewService();
    reader.send(COMMAND);
    reader.deactivate(HostApduService.DEACTIVATION_LINK_LOSS);
    io.triggerActions();
    // deliver is called only after the held work has run. The answer list must stay empty because
    // deactivation came first.
    reader.deliver();

    assertTrue(reader.answers.isEmpty());
    assertTrue(host.events.contains("onDeactivated: Service deactivated with reason: DEACTIVATION_LINK_LOSS"));
  }
}
