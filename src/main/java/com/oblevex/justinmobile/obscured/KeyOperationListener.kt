package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Connects to a JustIN Bluetooth device and sends digital keys to it.
 */
interface KeyOperationListener {

    /**
     * Codes are kept as two-digit strings, not as numbers.
     */
    companion object {
        const val CODE_01 = "01"
        const val CODE_02 = "02"
        const val CODE_03 = "03"
        const val CODE_04 = "04"
        const val CODE_05 = "05"
    }

    fun reset()

    /**
     * Connects to the device to exchange the digital key.
     *
     * @param justinBluetoothDevice bluetooth device to connect to
     */
    fun connectDevice(justinBluetoothDevice: BluetoothDeviceWrapper)

    /**
     * Sends a digital key to the device previously connected to in [connectDevice].
     *
     * @param digitalKey digital key to be sent to the connected device
     * @param retryCount number of retries
     * @param callback   result callback
     */
    fun sendDigitalKey(digitalKey: DigitalKey, retryCount: Int, callback: DigitalKeyCallback)
}
