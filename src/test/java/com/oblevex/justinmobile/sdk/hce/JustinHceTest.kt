/*
 * Tests JustinHce's host card emulation path. JustinHce is initialized with a key retriever and
 * callbacks, then an NfcLockReader talks to a newly created JustinHceService and reports the
 * lock's result. The callbacks record what they receive as text in reported, so each test compares
 * the calls in order. setUp clears the SDK's per-process instance by reflection and turns on the
 * NFC and host card emulation features. The cases cover plain and key-updating callbacks, a
 * disabled backend, a locked keyguard, a dropped link, a missing feature, and the preferred
 * service following the activity's resume and pause.
 */
package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation
import stubs.NfcLockReader

@RunWith(RobolectricTestRunner::class)
class JustinHceTest {
    private val uid = "00112233445566778899AABBCCDDEEFF"
    private val keyHex = "8110" + uid + "8204CAFEBABE"
    private val app: Application = RuntimeEnvironment.getApplication()
    private val reported = mutableListOf<String>()

    private val retriever = object : IJustinHceDigitalKeyRetriever {
        override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams) = DigitalKey(keyHex)
    }

    private val callbacks = object : IJustinHceResultWithDigitalKeyUpdatedCallbacks {
        override fun onSuccess(justinResult: JustinResult) {
            reported.add("success $justinResult")
        }

        override fun onFailure(ex: JustinException) {
            reported.add("failure ${ex.errorCode}")
        }

        override fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams) {
            reported.add("updated ${newDigitalKey.buildHexData()}")
        }
    }

    /**
     * Forwards to callbacks so both kinds write into the same reported list. It has no
     * onDigitalKeyUpdated, so tests that use it get no "updated" entry.
     */
    private val plainCallbacks = object : IJustinHceResultCallbacks {
        override fun onSuccess(justinResult: JustinResult) = callbacks.onSuccess(justinResult)

        override fun onFailure(ex: JustinException) = callbacks.onFailure(ex)
    }

    @Before
    fun setUp() {
        // The SDK keeps one instance per process; each test starts as a new process would.
        JustinHceBase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Both features start on in every test. aDeviceWithoutHostCardEmulationFailsWith503 turns
        // the second one off again.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
    }

    private fun reader(updatedTags: String? = null) =
        NfcLockReader(Robolectric.buildService(JustinHceService::class.java).create().get(), uid, updatedTags)

    @Test
    fun theReaderIsGivenTheKeyAndItsResultReachesTheCallback() {
        JustinHce.initialize(app, retriever, plainCallbacks, false)

        // The expected JustinResult carries the lock's UID as its audit trail events, in the
        // second field as DigitalKeyTest's toString check shows.
        assertEquals(OpResult.OPENED, reader().unlock())
        assertEquals(listOf("success ${JustinResult(OpResult.OPENED, uid)}"), reported)
    }

    @Test
    fun anAdvancedCallbackGetsTheKeyMergedWithTheReadersTags() {
        JustinHce.initialize(app, retriever, callbacks, false)

        // The reader sends back the same UID and secret plus the flagged tag A5 02 01 07, which is
        // tag 5 with mask 01 and data 07. Merged with keyHex, that tag is appended, and the update
        // is reported before the success.
        reader("8110" + uid + "8204CAFEBABE" + "A5020107").unlock()
        assertEquals(
            listOf("updated " + keyHex + "A5020107", "success ${JustinResult(OpResult.OPENED, uid)}"),
            reported
        )
    }

    @Test
    fun noKeyIsGivenWhileTheBackendIsDisabledOrThePhoneLockedWhenUnlockIsRequired() {
        JustinHce.initialize(app, retriever, plainCallbacks, false)
        // While the backend is disabled the reader gets no key, so unlock returns null and neither
        // callback fires.
        JustinHceBase.disable()
        assertNull(reader().unlock())
        assertEquals(emptyList<String>(), reported)

        // Initializing again with true makes a locked phone refuse. The reader still gets no key,
        // but this time the callback receives failure 401.
        JustinHce.initialize(app, retriever, plainCallbacks, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertNull(reader().unlock())
        assertEquals(listOf("failure 401"), reported)
    }

    @Test
    fun theReaderLeavingBeforeAResultIsAFailure() {
        JustinHce.initialize(app, retriever, plainCallbacks, false)
        val reader = reader()
        // A single command is sent and then the link drops before any result, which the callback
        // receives as failure 406.
        reader.send(byteArrayOf(0x80.toByte(), 0x10, 0, 0, 0))
        reader.deactivate(HostApduService.DEACTIVATION_LINK_LOSS)

        assertEquals(listOf("failure 406"), reported)
    }

    @Test
    fun aDeviceWithoutHostCardEmulationFailsWith503() {
        // Only host card emulation is turned off while plain NFC stays on. initialize throws 503
        // instead of reporting through a callback.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)

        val thrown = assertThrows(JustinException::class.java) { JustinHce.initialize(app, retriever, plainCallbacks, false) }
        assertEquals(503, thrown.errorCode)
    }

    @Test
    fun theServiceIsPreferredWhileTheActivityIsResumed() {
        // The activity is created and started but not yet resumed, and it is passed instead of the
        // application. As the checks below show, that ties the preferred service to its lifecycle.
        val controller = Robolectric.buildActivity(Activity::class.java).create().start()
        JustinHce.initialize(controller.get(), retriever, plainCallbacks, false)

        controller.resume()
        // ShadowCardEmulation holds the preferred service statically. After pause it goes back to
        // null.
        assertEquals(ComponentName(app, JustinHceService::class.java), ShadowCardEmulation.getPreferredService())
        controller.pause()
        assertNull(ShadowCardEmulation.getPreferredService())
    }
}
