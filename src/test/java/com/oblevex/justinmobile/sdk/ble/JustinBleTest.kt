/*
 * Tests JustinBle's unlocking against BleLock, a lock that advertises over Robolectric's Bluetooth
 * with a given UID and address. Each unlock call starts unlocking with a key retriever and result
 * callbacks, makes the lock advertise, and returns the callbacks' calls as text in the order they
 * came. Keys are hex with a UID tag and a secret tag, so a key's UID can match the lock's or
 * differ from it.
 */
package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BleLock

@RunWith(RobolectricTestRunner::class)
class JustinBleTest {
    private val uid = "00112233445566778899AABBCCDDEEFF"
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Incremented for each lock so every BleLock gets its own address: 00:11:22:33:44:01, then
     * :02, and so on. JUnit builds a new test object per test, so each test starts again at 01.
     */
    private var address = 0

    private fun key(uid: String) = DigitalKey("8110" + uid + "8204CAFEBABE")

    private fun lock() = BleLock(uid, "00:11:22:33:44:%02X".format(++address))

    /** Unlocks [lock] with [key] through JustinBle; gives the callbacks' calls in order. */
    private fun unlock(lock: BleLock, key: DigitalKey?): List<String> {
        val calls = mutableListOf<String>()
        // The callbacks append to calls as they fire. The list is returned right after advertise,
        // so the whole unlock must finish within that call for the assertions to see it.
        JustinBle.getInstance(context).startUnlocking(object : IJustinBleDigitalKeyRetriever {
            override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams) = key
        }, object : IJustinBleResultAndDiscoverCallbacks {
            override fun onDeviceFound() {
                calls.add("found")
            }

            override fun onSuccess(justinResult: JustinResult) {
                calls.add("result ${justinResult.opResult} ${justinResult.auditTrailEvents}")
            }

            override fun onFailure(ex: JustinException) {
                calls.add("failure ${ex.errorCode}")
            }
        })
        lock.advertise(context)
        return calls
    }

    @Test
    fun theLockOpensForItsUidAndRefusesAnother() {
        assertEquals(listOf("found", "result ${OpResult.OPENED} $uid"), unlock(lock(), key(uid)))
        val other = "FFEEDDCCBBAA99887766554433221100"
        // A key with a different UID still reaches the lock but gets REFUSED, and the key's UID
        // comes back as the audit trail events.
        assertEquals(listOf("found", "result ${OpResult.REFUSED} $other"), unlock(lock(), key(other)))
    }

    @Test
    fun anUnsupportedVersionFailsWith412AndNoKeyWith402() {
        // Protocol version "0002" gets failure 412 after the lock is found. A null key gets 402,
        // and info version "02" gets 412 as well.
        val lock = lock().apply { protocolVersion = "0002" }
        assertEquals(listOf("found", "failure 412"), unlock(lock, key(uid)))
        assertEquals(listOf("found", "failure 402"), unlock(lock(), null))
        assertEquals(listOf("found", "failure 412"), unlock(lock().apply { infoVersion = "02" }, key(uid)))
    }

    @Test
    fun aDroppedLinkIsTriedTwiceMoreThenFailsWith406() {
        val lock = lock().apply { dropsConnection = true }
        assertEquals(listOf("found", "failure 406"), unlock(lock, key(uid)))
        // Three GATT connections on the same device: the first attempt plus two retries, after
        // which 406 is reported.
        assertEquals(3, shadowOf(lock.device).bluetoothGatts.size)
    }
}
