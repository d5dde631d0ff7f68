package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

/**
 * Drives one BLE session from IDLE through service discovery, the protocol-info read and version
 * handling. Every step falls back to IDLE on a disconnect event, and the cause is kept in the
 * context error.
 */
class BleConnectionFlow(
    context: Context,
    service: JustinBleService,
    justinBluetoothDevice: BluetoothDeviceWrapper
) : BleSessionBase(context, service, justinBluetoothDevice) {

    private val logger = LoggerFactory.getLogger(BleConnectionFlow::class.java)

    override fun defineTransitions() {
        // initStateMachine must already have created stateMachine, or the !! here throws.
        stateMachine!!
            .whenState(
                BleSessionModel.SessionState.IDLE,
                this::onIdle
            )
            .whenEvent(
                BleSessionModel.Event.disconnect,
                { handleDisconnect(this, it) }
            )
            .onEnter(
                BleSessionModel.SessionState.CONNECTING,
                this::onConnecting
            )
            .whenState(
                BleSessionModel.SessionState.CONNECTED_WITH_SERVICES,
                { handleServicesDiscovered(this, it) }
            )
            .whenState(
                BleSessionModel.SessionState.READ_PROTOCOL_INFO,
                object : FlowCallback<FlowContext> {
                    override fun onState(context: FlowContext) {
                        logger.debug("READ_PROTOCOL_INFO")
                        // Exactly one GATT service is accepted. Null, none or more than one ends
                        // the session with error 409.
                        val services = bleService.supportedGattServices
                        if (services == null || services.size != 1) {
                            logger.debug("NO_SERVICES_FOUND_ERROR")
                            context.error = JustinException(409)
                            context.sendEvent(BleSessionModel.Event.disconnect)
                        } else {
                            val infoCharacteristic =
                                services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
                            // A false result means the read never started. The value itself
                            // arrives later as an ACTION_DATA_AVAILABLE intent, handled in
                            // handleIntent.
                            if (!bleService.readCharacteristic(infoCharacteristic)) {
                                context.sendEvent(BleSessionModel.Event.disconnect)
                            } else {
                                logger.debug("VERSION INFO SUCCESSFULLY READ")
                            }
                        }
                    }
                }
            )
            .whenState(
                BleSessionModel.SessionState.HANDLE_PROTOCOL_VERSION,
                object : FlowCallback<FlowContext> {
                    override fun onState(flowContextGetVersion: FlowContext) {
                        logger.debug("HANDLE_PROTOCOL_VERSION")
                        logger.debug("Device version: " + session.protocolInfo?.version)
                        resetVersionState()
                        // An empty or unsupported version fails with 412 before any key lookup is
                        // made.
                        if (session.protocolInfo?.version.isNullOrEmpty()
                            || !ProtocolValidator.isSupported(session.protocolInfo!!.version)
                        ) {
                            logger.debug("Error managing received version")
                            flowContextGetVersion.error =
                                JustinException(412)
                            logger.warn(flowContextGetVersion.error!!.message!!)
                            flowContextGetVersion.sendEvent(BleSessionModel.Event.disconnect)
                        } else {
                            val protocolInfo = session.protocolInfo
                            val deviceKeyInfo = protocolInfo?.getDeviceKeyInfo()
                            // The key lookup passes the id and data from the device key info.
                            // Either may be null when the protocol info has no key info.
                            digitalKey = if (protocolInfo != null) {
                                keyRetriever.retrieve(
                                    DigitalKeyRetrieveParams(
                                        deviceKeyInfo?.id,
                                        deviceKeyInfo?.data
                                    )
                                )
                            } else {
                                null
                            }
                            // When no key is found, the session ends with 402.
                            if (digitalKey == null) {
                                logger.debug("Got null digital key")
                                flowContextGetVersion.error =
                                    JustinException(402)
                                flowContextGetVersion.sendEvent(BleSessionModel.Event.disconnect)
                            } else {
                                // The handler is chosen by the version the device reported, which
                                // the check above has already accepted.
                                digitalKeyHandler = ProtocolValidator.createHandler(
                                    session.protocolInfo?.version!!, byteTransformer,
                                    bleService, keyRetriever, connectionStatus
                                )
                                if (digitalKeyHandler == null) {
                                    flowContextGetVersion.sendEvent(BleSessionModel.Event.disconnect)
                                }
                                digitalKeyHandler!!.provide(digitalKey!!)
                            }
                        }
                    }
                }
            )
    }

    override fun initStateMachine() {
        // A second call keeps the existing machine and does not add the transitions again.
        if (stateMachine != null) {
            return
        }
        // The chain is strict: IDLE, then CONNECTED_WITH_SERVICES, then READ_PROTOCOL_INFO, then
        // HANDLE_PROTOCOL_VERSION. An event sent out of this order has no transition from the
        // current state.
        val connectedTransition = TransitionFactory
            .on(BleSessionModel.Event.connectedWithServices)
            .to(BleSessionModel.SessionState.CONNECTED_WITH_SERVICES)
        val readInfoTransition = TransitionFactory
            .on(BleSessionModel.Event.readProtocolInfo)
            .to(BleSessionModel.SessionState.READ_PROTOCOL_INFO)
        val handleVersionTransition = TransitionFactory
            .on(BleSessionModel.Event.receivedProtocolInfo)
            .to(BleSessionModel.SessionState.HANDLE_PROTOCOL_VERSION)
        // Every step can fall back to IDLE on disconnect
        val idleTransition = TransitionFactory.from(BleSessionModel.SessionState.IDLE).build(
            arrayOf(
                connectedTransition.withChildren(
                    arrayOf(
                        readInfoTransition.withChildren(
                            arrayOf(
                                handleVersionTransition.withChildren(
                                    arrayOf(
                                        TransitionFactory.on(BleSessionModel.Event.disconnect)
                                            .to(BleSessionModel.SessionState.IDLE)
                                    )
                                ),
                                TransitionFactory.on(BleSessionModel.Event.disconnect)
                                    .to(BleSessionModel.SessionState.IDLE)
                            )
                        ),
                        TransitionFactory.on(BleSessionModel.Event.disconnect)
                            .to(BleSessionModel.SessionState.IDLE)
                    )
                )
            )
        )
        val transition =
            idleTransition.withListener(TransitionListener())
        addTransition(transition)
    }

    override fun handleIntent(intent: Intent) {
        val action = intent.action
        logger.debug("Action: $action State: " + session.currentState)
        when (action) {
            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> connectionStatus.setConnected(true)
            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                connectionStatus.setConnected(false)
                // A GATT disconnect while already IDLE is ignored. In any other state it records
                // 406, which handleDisconnect may turn into a call carrying the key.
                if (session.currentState != BleSessionModel.SessionState.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    session.error = JustinException(406)
                    session.sendEvent(BleSessionModel.Event.disconnect)
                }
            }
            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> if (connectionStatus.isRunning() && connectionStatus.isConnected()) {
                logger.debug("Triggering connectedWithServices when: " + session.currentState.label)
                session.sendEvent(BleSessionModel.Event.connectedWithServices)
            } else {
                logger.warn(
                    String.format(
                        "Triggered connectedWithServices when running: %s and connected: %s",
                        connectionStatus.isRunning(), connectionStatus.isConnected()
                    )
                )
            }
            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val result = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                logger.debug(
                    "Received data: " + result + " " + BleConnectionFlow::class.java
                        .name
                )
                // Data is parsed only in READ_PROTOCOL_INFO. There it must be exactly six
                // characters, and a null extra also counts as an unexpected response.
                if (session.currentState === BleSessionModel.SessionState.READ_PROTOCOL_INFO) {
                    /*
                            - Obtain result
                            - Validate result
                            - Store result
                            - Trigger next step
                         */
                    if (result?.length != 6) {
                        session.sendEvent(BleSessionModel.Event.unexpectedResponse)
                    } else {
                        val response =
                            runCatching { ProtocolInfoResponse(result, ProtocolVersion.VERSION_BLE_1) }
                        // After a parse failure getOrNull is null, so the block below does
                        // nothing.
                        if (response.exceptionOrNull() != null) {
                            session.sendEvent(BleSessionModel.Event.unexpectedResponse)
                        }
                        response.getOrNull()?.let {
                            session.protocolInfo = it
                            // The info is stored whatever the code, but only "01" moves on to
                            // version handling. Any other code leaves the state in
                            // READ_PROTOCOL_INFO.
                            if (it.protocolCode.compareTo("01") == 0) {
                                session.sendEvent(BleSessionModel.Event.receivedProtocolInfo)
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

    private fun handleDisconnect(flow: BleConnectionFlow, r: ConnectionEvent) {
        // With no recorded error, 400 is reported. 409 passes the current key, and 406 passes it
        // only when a handler exists and canReconnect is true. Every other code passes null.
        if (flow.session.error != null) {
            val error = flow.session.error!!
            when (error.errorCode) {
                409 -> {
                    flow.handleError(error, true, flow.digitalKey)
                }
                406 -> {
                    flow.handleError(
                        error,
                        true,
                        if (flow.digitalKeyHandler != null && flow.digitalKeyHandler!!.canReconnect()) flow.digitalKey else null
                    )
                }
                else -> {
                    flow.handleError(error, true, null)
                }
            }
        } else {
            flow.handleError(JustinException(400), true)
        }
    }

    private fun handleServicesDiscovered(flow: BleConnectionFlow, k: FlowContext) {
        logger.debug("CONNECTED AND GOT SERVICES")
        // Moves on to reading protocol info once services are known.
        k.postEvent(BleSessionModel.Event.readProtocolInfo)
    }

    private fun onIdle(k: FlowContext) {

    }

    private fun onConnecting(k: FlowContext) {

    }
}
