package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The state of one BLE session: where its state machine is, the error that ends it, and the
 * lock's protocol info.
 */
class BleSessionModel {
    enum class SessionState {
        IDLE, CONNECTING, CONNECTED_WITH_SERVICES, WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO, HANDLE_PROTOCOL_VERSION;

        /** The state's name as the logs show it. */
        val code: String
            get() = name.lowercase()
    }

    enum class Event { connectedWithServices, writeAppProtocol, readProtocolInfo, receivedProtocolInfo, unexpectedResponse, disconnect }

    var state = SessionState.IDLE
        internal set
    var exception: JustinException? = null
    private var protocolInfo: ProtocolInfoResponse? = null
    internal lateinit var executor: FlowExecutor

    /** Hands [event] to the session's state machine. */
    fun post(event: Event) = executor.send(event)

    fun setProtocolInfo(info: ProtocolInfoResponse) {
        protocolInfo = info
    }

    fun protocolInfo() = protocolInfo
}
