/*
 * Stand-in for a lock (a Bluetooth LE device): it advertises its service to the app's scans,
 * serves the protocol info and the write characteristic on each connection, reads the key that
 * the app writes, judges it with the project's key model (it opens only for the uid it was set up
 * with, else refuses) and notifies its answer. Its own moves (accepting a connection, answering,
 * dropping the link) come through Robolectric's main looper, as a radio's would. It follows the
 * layouts written in JustinBle, ProtocolInfoResponse, PayloadEncoder and BleKeyHandler.
 */
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.oblevex.justinmobile.obscured.DefaultKeyTags
import com.oblevex.justinmobile.obscured.HexUtils
import com.oblevex.justinmobile.obscured.KeyTagIdentifier
import com.oblevex.justinmobile.sdk.ble.JustinBle
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.model.DigitalKey
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper

/** A lock with the Bluetooth [address] that opens for the key of [uid] (32 hex digits). */
class BleLock(private val uid: String, address: String) {
    /** The key protocol version it reports; one the app doesn't speak makes the session fail. */
    var protocolVersion = "0001"

    /** The version of the protocol info's own layout, which comes first; the app reads only "01". */
    var infoVersion = "01"

    /** When set, it drops the link once it has read a key, without answering. */
    var dropsConnection = false

    /** When set, it answers this result code whatever the key, as a lock with newer firmware might. */
    var fixedResult: Int? = null

    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)
    private val radio = Handler(Looper.getMainLooper())

    init {
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** Shows itself to each scan for its service, then lets the link run until all is said. */
    fun advertise(context: Context) {
        val scanner = context.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        shadowOf(scanner).activeScans
            .filter { scan -> scan.scanFilters().any { it.serviceUuid == ParcelUuid(JustinBle.SERVICE_UUID) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0)) }
        ShadowLooper.idleMainLooper()
    }

    /** A new connection: serves its service on it and reads what the app writes. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val info = BluetoothGattCharacteristic(INFO, PROPERTIES_INFO, BluetoothGattCharacteristic.PERMISSION_READ)
        info.value = HexUtils.toBytes("$infoVersion$protocolVersion")
        val service = BluetoothGattService(JustinBle.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(info)
        service.addCharacteristic(
            BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        )
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(info)
        var protocolSelected = false
        val key = ByteArrayOutputStream()
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(gatt, c, value, status)

            /** A frame: offset (2 bytes), length (1 byte), data; the first selects the app protocol. */
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val data = c.value.copyOfRange(3, 3 + (c.value[2].toInt() and 0xFF))
                if (!protocolSelected) {
                    protocolSelected = true
                } else {
                    key.write(data)
                    if (data.size < FRAME) answer(gatt, app, info, key.toByteArray())
                }
                app.onCharacteristicWrite(gatt, c, status)
            }
        })
        radio.post { shadow.notifyConnection(device.address) }
    }

    /** Judges [message], the key's bytes, and notifies its result with the presented uid as audit trail. */
    private fun answer(gatt: BluetoothGatt, app: BluetoothGattCallback, info: BluetoothGattCharacteristic, message: ByteArray) {
        val key = DigitalKey(HexUtils.toHex(message))
        val presented = key.getKeyTag(KeyTagIdentifier(DefaultKeyTags.uidTagId()))?.hexData.orEmpty()
        val opResult = fixedResult
            ?: if (key.isValid() && presented.equals(uid, ignoreCase = true)) OpResult.OPENED else OpResult.REFUSED
        val answer = byteArrayOf(opResult.toByte()) + HexUtils.toBytes(presented)
        radio.post {
            if (dropsConnection) {
                shadowOf(gatt).notifyDisconnection(device.address)
            } else {
                info.value = answer
                app.onCharacteristicChanged(gatt, info, answer)
            }
        }
    }

    private companion object {
        val INFO: UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
        val WRITE: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
        const val PROPERTIES_INFO = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        const val FRAME = 16
    }
}
