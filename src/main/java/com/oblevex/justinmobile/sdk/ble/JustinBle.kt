package com.oblevex.justinmobile.sdk.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.oblevex.justinmobile.obscured.BleProtocolHandler
import com.oblevex.justinmobile.obscured.BluetoothDeviceWrapper
import com.oblevex.justinmobile.obscured.DigitalKeyCallback
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult
import java.util.UUID

/**
 * Opens a lock over Bluetooth LE: scans for a lock's service, connects to the first lock found,
 * hands it the key that the retriever gives and reports the lock's answer.
 */
class JustinBle private constructor(private val context: Context) {

    /**
     * Scans for [SERVICE_UUID]; for the lock found, calls [IJustinBleResultAndDiscoverCallbacks.onDeviceFound],
     * then runs a BLE session with it and reports its result or failure through [callbacks].
     */
    fun startUnlocking(retriever: IJustinBleDigitalKeyRetriever, callbacks: IJustinBleResultAndDiscoverCallbacks) {
        val scanner = context.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                scanner.stopScan(this)
                callbacks.onDeviceFound()
                val service = JustinBleService(context, object : DigitalKeyCallback {
                    override fun onSuccess(result: JustinResult) = callbacks.onSuccess(result)

                    override fun onFailure(exception: JustinException) = callbacks.onFailure(exception)
                })
                BleProtocolHandler(context, service, BluetoothDeviceWrapper(result.device)).start(retriever)
            }
        })
    }

    companion object {
        /**
         * The lock's GATT service. It has two characteristics: B6E60002-E2E3-BC82-4C72-929D0D29CA17
         * (read: the protocol info, see ProtocolInfoResponse; notify: the lock's answer, see
         * BleKeyHandler) and B6E60003-E2E3-BC82-4C72-929D0D29CA17 (write: PayloadEncoder frames).
         */
        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")

        @JvmStatic
        fun getInstance(context: Context) = JustinBle(context.applicationContext)
    }
}
