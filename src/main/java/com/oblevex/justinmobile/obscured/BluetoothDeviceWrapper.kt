package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothDevice

/**
 * A lock found by the scan: the Bluetooth device that a session connects to.
 */
class BluetoothDeviceWrapper(val device: BluetoothDevice)
