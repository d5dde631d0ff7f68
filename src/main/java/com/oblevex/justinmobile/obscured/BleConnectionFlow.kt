/*
 * Runs a BLE connection handshake as a state machine. buildStateMachine creates the graph once,
 * and configureStateMachine then attaches callbacks to it. Broadcast intents reaching
 * onIntentReceived update the connection flags and post events to sessionModel. These events move
 * the session from IDLE through CONNECTED_WITH_SERVICES and READ_PROTOCOL_INFO to
 * HANDLE_PROTOCOL_VERSION, which checks the version, fetches a digital key and starts a key
 * handler. A failing step records a JustinException and sends disconnect, which leads back to IDLE
 * and reports the error through handleDisconnect.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

/**
 * Holds the handshake steps for one device. digitalKey and keyHandler are set during version
 * handling and read again when the session disconnects.
 */
class BleConnectionFlow(
    context: Context,
    service: JustinBleService,
    justinBluetoothDevice: BluetoothDeviceWrapper
) : BleSessionBase(context, service, justinBluetoothDevice) {

    private val logger = LoggerFactory.getLogger(BleConnectionFlow::class.java)

    /**
     * Binds a callback to each state created in buildStateMachine. onIdle and onConnecting do
     * nothing, and CONNECTED_WITH_SERVICES only forwards to READ_PROTOCOL_INFO, so the real work
     * happens in the last two states.
     */
    override fun configureStateMachine() {
        // buildStateMachine must already have created stateMachine, or the !! here throws.
        stateMachine!!
            .onState(
                BleSessionModel.SessionState.IDLE,
                this::onIdle
            )
            .onEvent(
                BleSessionModel.Event.disconnect,
                { handleDisconnect(this, it) }
            )
            .onEnter(
                BleSessionModel.SessionState.CONNECTING,
                this::onConnecting
            )
            .onState(
                BleSessionModel.SessionState.CONNECTED_WITH_SERVICES,
                { handleServicesDiscovered(this, it) }
            )
            .onState(
                BleSessionModel.SessionState.READ_PROTOCOL_INFO,
                object : FlowCallback<FlowContext> {
                    override fun onState(context: FlowContext) {
                        logger.debug("READ_PROTOCOL_INFO")
                        val services = service.supportedGattServices
                        // Exactly one GATT service is expected. A null list, an empty list or two
                        // or more services ends the session with 409, which handleDisconnect
                        // reports together with the current digital key.
                        if (services == null || services.size != 1) {
                            logger.debug("NO_SERVICES_FOUND_ERROR")
                            context.exception = JustinException(409)
                            context.send(BleSessionModel.Event.disconnect)
                        } else {
                            // Looks up the characteristic by a fixed UUID on that single service.
                            val infoCharacteristic =
                                services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
                            // A false result means the read never started. The value itself
                            // arrives later as an ACTION_DATA_AVAILABLE intent, handled in
                            // onIntentReceived.
                            if (!service.readCharacteristic(infoCharacteristic)) {
                                context.send(BleSessionModel.Event.disconnect)
                            } else {
                                logger.debug("VERSION INFO SUCCESSFULLY READ")
                            }
                        }
                    }
                }
            )
            .onState(
                BleSessionModel.SessionState.HANDLE_PROTOCOL_VERSION,
                object : FlowCallback<FlowContext> {
                    override fun onState(flowContextGetVersion: FlowContext) {
                        logger.debug("HANDLE_PROTOCOL_VERSION")
                        logger.debug("Device version: " + sessionModel.protocolInfo()?.rawVersion)
                        // Runs before any check, so it happens even when the version is then
                        // rejected.
                        resetProtocolState()
                        // A null, empty or unsupported raw version ends with 412. The !! is only
                        // reached after isNullOrEmpty returned false, so protocolInfo is non-null
                        // at that point.
                        if (sessionModel.protocolInfo()?.rawVersion.isNullOrEmpty()
                            || !ProtocolValidator.isSupported(sessionModel.protocolInfo()!!.rawVersion)
                        ) {
                            logger.debug("Error managing received version")
                            flowContextGetVersion.exception =
                                JustinException(412)
                            logger.warn(flowContextGetVersion.exception!!.message!!)
                            flowContextGetVersion.send(BleSessionModel.Event.disconnect)
                        } else {
                            val protocolInfo = sessionModel.protocolInfo()
                            val deviceKeyInfo = protocolInfo?.keyInfo
                            // The key is fetched with the keyId and keyData from the device's key
                            // info. Both are passed as null when keyInfo is missing.
                            digitalKey = if (protocolInfo != null) {
                                keyRetriever.retrieve(
                                    DigitalKeyRetrieveParams(
                                        deviceKeyInfo?.keyId,
                                        deviceKeyInfo?.keyData
                                    )
                                )
                            } else {
                                null
                            }
                            // A missing key ends the session with 402, and no key handler is
                            // created.
                            if (digitalKey == null) {
                                logger.debug("Got null digital key")
                                flowContextGetVersion.exception =
                                    JustinException(402)
                                flowContextGetVersion.send(BleSessionModel.Event.disconnect)
                            } else {
                                // The handler is chosen by the raw version string and is given the
                                // key store, service, retriever and connection it works with.
                                keyHandler = ProtocolValidator.createKeyHandler(
                                    sessionModel.protocolInfo()?.rawVersion!!, keyStore,
                                    service, keyRetriever, connection
                                )
                                // No handler for this version means disconnect. No exception is
                                // set in this branch, so handleDisconnect reports whatever is
                                // already recorded, or 400.
                                if (keyHandler == null) {
                                    flowContextGetVersion.send(BleSessionModel.Event.disconnect)
                                }
                                // The safe call skips start when no handler was created.
                                // digitalKey is non-null here because of the check above.
                                keyHandler?.start(digitalKey!!)
                            }
                        }
                    }
                }
            )
    }

    override fun buildStateMachine() {
        // Returns early so that the transition graph is built only once per instance.
        if (stateMachine != null) {
            return
        }
        // Each builder pairs one event with the state it leads to.
        val connectedTransition = StateFlowBuilder
            .on(BleSessionModel.Event.connectedWithServices)
            .to(BleSessionModel.SessionState.CONNECTED_WITH_SERVICES)
        val readInfoTransition = StateFlowBuilder
            .on(BleSessionModel.Event.readProtocolInfo)
            .to(BleSessionModel.SessionState.READ_PROTOCOL_INFO)
        val handleVersionTransition = StateFlowBuilder
            .on(BleSessionModel.Event.receivedProtocolInfo)
            .to(BleSessionModel.SessionState.HANDLE_PROTOCOL_VERSION)
        // Every step can fall back to IDLE on disconnect
        val idleTransition = StateFlowBuilder.from(BleSessionModel.SessionState.IDLE).transit(
            connectedTransition.transit(
                readInfoTransition.transit(
                    handleVersionTransition.transit(
                        StateFlowBuilder.on(BleSessionModel.Event.disconnect)
                            .to(BleSessionModel.SessionState.IDLE)
                    ),
                    StateFlowBuilder.on(BleSessionModel.Event.disconnect)
                        .to(BleSessionModel.SessionState.IDLE)
                ),
                StateFlowBuilder.on(BleSessionModel.Event.disconnect)
                    .to(BleSessionModel.SessionState.IDLE)
            )
        )
        // configureStateMachine depends on this call having stored the machine first.
        setStateMachine(idleTransition.executor(FlowExecutor()))
    }

    /**
     * Turns GATT broadcast actions into connection flags and session events. Unknown actions are
     * ignored.
     */
    override fun onIntentReceived(intent: Intent) {
        val action = intent.action
        logger.debug("Action: $action State: " + sessionModel.state)
        when (action) {
            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> connection.isConnected = true
            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                connection.isConnected = false
                // A disconnect while already IDLE only clears the flag, so an idle session is not
                // failed a second time.
                if (sessionModel.state != BleSessionModel.SessionState.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    sessionModel.exception = JustinException(406)
                    sessionModel.post(BleSessionModel.Event.disconnect)
                }
            }
            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> if (connection.isRunning && connection.isConnected) {
                // Reached only when the connection is both running and connected. In any other
                // case only a warning is logged and the session stays where it is.
                logger.debug("Triggering connectedWithServices when: " + sessionModel.state.code)
                sessionModel.post(BleSessionModel.Event.connectedWithServices)
            } else {
                logger.warn(
                    String.format(
                        "Triggered connectedWithServices when running: %s and connected: %s",
                        connection.isRunning, connection.isConnected
                    )
                )
            }
            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                // The protocol info arrives as a string extra, which may be null.
                val result = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                logger.debug(
                    "Received data: " + result + " " + BleConnectionFlow::class.java
                        .name
                )
                // Data is only parsed while the protocol info read is pending; at any other time
                // it is just logged.
                if (sessionModel.state === BleSessionModel.SessionState.READ_PROTOCOL_INFO) {
                    /*
                            - Obtain result
                            - Validate result
                            - Store result
                            - Trigger next step
                         */
                    if (result?.length != 6) {
                        // A null result, or one whose length is not 6 (for example 5 characters),
                        // counts as an unexpected response.
                        sessionModel.post(BleSessionModel.Event.unexpectedResponse)
                    } else {
                        // Parsing always assumes VERSION_BLE_1. If the constructor throws,
                        // unexpectedResponse is posted and getOrNull yields null, so the let block
                        // below is skipped.
                        val response =
                            runCatching { ProtocolInfoResponse(result, ProtocolVersion.VERSION_BLE_1) }
                        if (response.exceptionOrNull() != null) {
                            sessionModel.post(BleSessionModel.Event.unexpectedResponse)
                        }
                        response.getOrNull()?.let {
                            sessionModel.setProtocolInfo(it)
                            // The info is stored whatever the code, but only "01" moves on to
                            // version handling. Any other code ends the session with 412.
                            if (it.version.compareTo("01") == 0) {
                                sessionModel.post(BleSessionModel.Event.receivedProtocolInfo)
                            } else {
                                sessionModel.exception = JustinException(412)
                                sessionModel.post(BleSessionModel.Event.disconnect)
                            }
                        }
                    }
                } else {
                    logger.debug("New data and not in READ_PROTOCOL_INFO")
                }
            }
            else -> {}
        }
    }

    /**
     * Reads the error from the flow's session model, not from the FlowContext passed in, and
     * always passes true as the second argument to fail.
     */
    private fun handleDisconnect(flow: BleConnectionFlow, r: FlowContext) {
        // With no recorded error, 400 is reported. 409 passes the current key, and 406 passes it
        // only when a handler exists and isRetryAllowed is true. Every other code passes null.
        if (flow.sessionModel.exception != null) {
            val error = flow.sessionModel.exception!!
            when (error.errorCode) {
                409 -> {
                    flow.fail(error, true, flow.digitalKey)
                }
                406 -> {
                    flow.fail(
                        error,
                        true,
                        if (flow.keyHandler != null && flow.keyHandler!!.isRetryAllowed) flow.digitalKey else null
                    )
                }
                else -> {
                    flow.fail(error, true, null)
                }
            }
        } else {
            flow.fail(JustinException(400), true)
        }
    }

    /**
     * Advances straight to READ_PROTOCOL_INFO through next, with no checks of its own.
     */
    private fun handleServicesDiscovered(flow: BleConnectionFlow, k: FlowContext) {
        logger.debug("CONNECTED AND GOT SERVICES")
        k.next(BleSessionModel.Event.readProtocolInfo)
    }

    /**
     * IDLE needs no action here, because failures are reported in handleDisconnect.
     */
    private fun onIdle(k: FlowContext) {

    }

    private fun onConnecting(k: FlowContext) {

    }
}
