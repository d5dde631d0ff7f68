package com.oblevex.justinmobile.sdk.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.obscured.BleKeyHandler
import com.oblevex.justinmobile.obscured.BleSessionBase
import com.oblevex.justinmobile.obscured.BluetoothDeviceWrapper
import com.oblevex.justinmobile.obscured.DigitalKeyCallback
import com.oblevex.justinmobile.obscured.HexUtils
import com.oblevex.justinmobile.obscured.KeyOperationListener
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * The GATT link to one lock. It turns the GATT callbacks into intents for the [session]: a
 * connection change, the services found, a finished write and a value read (its hex as
 * [EXTRA_DATA]); finished writes and the lock's notifications also go to the [keyHandler]. The
 * key's result, or the session's failure, goes to [callback].
 */
class JustinBleService(private val context: Context, var callback: DigitalKeyCallback) : KeyOperationListener {
    private val logger = LoggerFactory.getLogger(JustinBleService::class.java)
    var session: BleSessionBase? = null
    var keyHandler: BleKeyHandler? = null
    private var device: BluetoothDeviceWrapper? = null
    private var gatt: BluetoothGatt? = null

    val supportedGattServices: List<BluetoothGattService>?
        get() = gatt?.services

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                gatt.discoverServices()
            } else {
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            broadcast(ACTION_GATT_SERVICES_DISCOVERED)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            broadcast(ACTION_DATA_WRITE_FINISHED)
            keyHandler?.sendNext()
        }

        // The older read and change callbacks: Android 13 and later call them through the newer
        // ones, older versions call only them.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            broadcast(ACTION_DATA_AVAILABLE, HexUtils.toHex(characteristic.value))
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            keyHandler?.onNotification(characteristic.value)
        }
    }

    private fun broadcast(action: String, data: String? = null) {
        session?.onIntentReceived(Intent(action).putExtra(EXTRA_DATA, data))
    }

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic) = gatt?.readCharacteristic(characteristic) == true

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic) = gatt?.writeCharacteristic(characteristic) == true

    fun enableCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean) =
        gatt?.setCharacteristicNotification(characteristic, enabled) == true

    /** Closes the link; nothing more comes from it. */
    override fun reset() {
        keyHandler = null
        gatt?.close()
        gatt = null
    }

    override fun connectDevice(justinBluetoothDevice: BluetoothDeviceWrapper) {
        device = justinBluetoothDevice
        gatt = justinBluetoothDevice.device.connectGatt(context, false, gattCallback)
    }

    /**
     * Connects again to the device of [connectDevice]; the session runs again on the new link and
     * sends [digitalKey], reporting to [callback]. [retryCount] retries remain after this one.
     */
    override fun sendDigitalKey(digitalKey: DigitalKey, retryCount: Int, callback: DigitalKeyCallback) {
        logger.debug("Sending the key again, retries left: $retryCount")
        this.callback = callback
        session!!.keyRetriever = object : IJustinBleDigitalKeyRetriever {
            override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams) = digitalKey
        }
        connectDevice(device!!)
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED"
        const val ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA"
    }
}
