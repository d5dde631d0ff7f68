package com.oblevex.justinmobile.obscured

/**
 * The link of one BLE session: whether the device is connected, and whether the session runs
 * (from its start until it reports a result or a failure).
 */
class BleConnection {
    var isConnected = false
    var isRunning = false
}
