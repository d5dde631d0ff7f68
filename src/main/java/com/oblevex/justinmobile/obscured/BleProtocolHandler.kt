package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

/**
 * Drives the BLE handshake: on service discovery it writes the app protocol, reads protocol info
 * and checks the version, then hands off to a key handler.
 */
internal class BleProtocolHandler(
    context: Context, service: JustinBleService,
    justinBluetoothDevice: BluetoothDeviceWrapper
) : BleSessionBase(context, service, justinBluetoothDevice) {
    private val logger: ILogger

    /**
     * Constructor to start a BLE connection with a JustIN Mobile enabled device.
     *
     * @param context  the application context
     * @param service the Bluetooth Low Energy service to connect to
     * @param justinBluetoothDevice the JustIN Bluetooth device to connect to
     */
    init {
        logger = LoggerFactory.getLogger(BleProtocolHandler::class.java)
    }

    override fun onIntentReceived(intent: Intent) {
        when (intent.action) {
            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
                connection.isConnected = true
            }
            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                connection.isConnected = false
                // A disconnect is only reported while a session is in progress. In IDLE there is
                // nothing to fail.
                if (sessionModel.state != BleSessionModel.SessionState.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    // Code 406 is set before posting so that handleDisconnect can decide whether a
                    // retry is allowed.
                    sessionModel.exception = JustinException(406)
                    sessionModel.post(BleSessionModel.Event.disconnect)
                }
            }
            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                // Discovery is ignored if the connection is not running or has already dropped, so
                // a late callback cannot start a session.
                if (connection.isRunning && connection.isConnected) {
                    logger.info("\u04ff Connected with services")
                    logger.debug(
                        "Triggering connectedWithServices when: ${sessionModel.state.code}"
                    )

                    sessionModel.post(BleSessionModel.Event.connectedWithServices)
                } else {
                    logger.warn("Triggered connectedWithServices when running: ${connection.isRunning} and connected: ${connection.isConnected}")
                }
            }
            "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                // Write completion advances the flow only while the app protocol write is pending.
                // Other writes are ignored here.
                if (sessionModel.state == BleSessionModel.SessionState.WRITE_APP_PROTOCOL) {
                    sessionModel.post(BleSessionModel.Event.readProtocolInfo)
                }
            }
            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                logger.debug("Received data: ${data ?: "nulls"}")
                // Data is parsed only while in READ_PROTOCOL_INFO.
                if (sessionModel.state == BleSessionModel.SessionState.READ_PROTOCOL_INFO) {
                    // A response shorter than 6 characters is rejected as unexpected without being
                    // parsed.
                    if (data == null || data.length < 6) {
                        sessionModel.post(BleSessionModel.Event.unexpectedResponse)
                    } else {
                        // A parse failure posts unexpectedResponse. getOrNull then yields null, so
                        // nothing else runs.
                        runCatching {
                            ProtocolInfoResponse(data, ProtocolVersion.VERSION_BLE_2)
                        }.onFailure {
                            sessionModel.post(BleSessionModel.Event.unexpectedResponse)
                        }.getOrNull()?.let {
                            sessionModel.setProtocolInfo(it)

                            // The info is stored whatever its version, but only version "01" moves
                            // the flow on to HANDLE_PROTOCOL_VERSION; any other ends it with 412.
                            if (it.version == "01") {
                                sessionModel.post(BleSessionModel.Event.receivedProtocolInfo)
                            } else {
                                sessionModel.exception = JustinException(412)
                                sessionModel.post(BleSessionModel.Event.disconnect)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun configureStateMachine() {
        // The IDLE and CONNECTING handlers do nothing. A disconnect event always runs
        // handleDisconnect.
        stateMachine!!
            .onState(BleSessionModel.SessionState.IDLE, this::onIdleState)
            .onEvent(
                BleSessionModel.Event.disconnect,
                this::handleDisconnect
            )
            .onEnter(BleSessionModel.SessionState.CONNECTING, this::onConnectingState)
            .onState(
                BleSessionModel.SessionState.CONNECTED_WITH_SERVICES,
                this::onServicesDiscovered
            )
            .onState(BleSessionModel.SessionState.WRITE_APP_PROTOCOL, this::activateSbaps)
            .onState(BleSessionModel.SessionState.READ_PROTOCOL_INFO, this::readVersionInfo)
            .onState(
                BleSessionModel.SessionState.HANDLE_PROTOCOL_VERSION,
                this::handleProtocolVersion
            )
    }

    /**
     * Builds the state machine once, with its transitions from the idle state up to handling the protocol version.
     */
    override fun buildStateMachine() {
        // Builds only once. A second call keeps the existing machine and its state.
        if (stateMachine != null) {
            return
        }
        // Linear flow: IDLE, CONNECTED_WITH_SERVICES, WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO,
        // HANDLE_PROTOCOL_VERSION. A disconnect returns to IDLE from the last three states.
        setStateMachine(
            StateFlowBuilder.from(BleSessionModel.SessionState.IDLE).transit(
                StateFlowBuilder.on(BleSessionModel.Event.connectedWithServices)
                    .to(BleSessionModel.SessionState.CONNECTED_WITH_SERVICES).transit(
                        StateFlowBuilder.on(BleSessionModel.Event.writeAppProtocol)
                            .to(BleSessionModel.SessionState.WRITE_APP_PROTOCOL).transit(
                                StateFlowBuilder.on(BleSessionModel.Event.readProtocolInfo)
                                    .to(BleSessionModel.SessionState.READ_PROTOCOL_INFO).transit(
                                        StateFlowBuilder.on(BleSessionModel.Event.receivedProtocolInfo)
                                            .to(BleSessionModel.SessionState.HANDLE_PROTOCOL_VERSION).transit(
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
            ).executor(FlowExecutor())
        )
    }

    /**
     * Sends the SBAPS activation byte to the Bluetooth device.
     *
     * @param k the flow context concerning the result of the process
     */
    private fun activateSbaps(k: FlowContext) {
        val services = service.supportedGattServices

        //Ensure that there is only one service
        if (services == null || services.size != 1) {
            // Unlike the other handlers, this one sets no exception before disconnecting.
            k.send(BleSessionModel.Event.disconnect)
        } else {
            val characteristic = services[0]
                .getCharacteristic(
                    UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
                )

            // Sends a single write request whose data is the one byte 0x01.
            characteristic.value = PayloadEncoder.encode(listOf(BleWriteRequest(0L, byteArrayOf(0x01))))
            // A rejected write ends the session. On success, the flow advances only when
            // ACTION_DATA_WRITE_FINISHED arrives in onIntentReceived.
            if (!service.writeCharacteristic(characteristic)) {
                k.send(BleSessionModel.Event.disconnect)
            } else {
                logger.debug("SBAPS successfully activated: JustIN Mobile")
            }
        }
    }

    /**
     * Executes the process to read the version info from the Bluetooth device after sending the app protocol.
     *
     * @param k the flow context concerning the result of the process
     */
    private fun readVersionInfo(k: FlowContext) {
        val services = service.supportedGattServices

        //Ensure that there is only one service
        if (services == null || services.size != 1) {
            // 409 is a code that handleDisconnect always treats as retryable.
            k.exception = JustinException(409)
            k.send(BleSessionModel.Event.disconnect)
        } else {
            val characteristic = services[0]
                .getCharacteristic(
                    UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
                )

            // The response is parsed from ACTION_DATA_AVAILABLE in onIntentReceived while the
            // state is READ_PROTOCOL_INFO.
            if (!service.readCharacteristic(characteristic)) {
                k.send(BleSessionModel.Event.disconnect)
            } else {
                logger.debug("Version info successfully read")
            }
        }
    }

    private fun onIdleState(k: FlowContext) {}

    private fun onConnectingState(k: FlowContext) {}

    /**
     * Handles the process in which services have already been discovered and we're ready to prepare the
     * BLE connection and start communicating with the device.
     *
     * @param k the flow context concerning the result of the process
     */
    private fun onServicesDiscovered(k: FlowContext) {
        logger.debug("onServicesDiscovered")
        // This state does no work and moves straight on to writing the app protocol.
        k.next(BleSessionModel.Event.writeAppProtocol)
    }

    /**
     * Handles a disconnect event.
     *
     * @param k the flow context concerning the result of the process
     */
    private fun handleDisconnect(k: FlowContext) {
        // Code 409 always passes the current digital key on for a retry. Code 406 passes it only
        // when a key handler exists and allows a retry. Any other code passes null. With no
        // exception set, the session fails with 400.
        if (sessionModel.exception != null) {
            val errorCode = sessionModel.exception!!.errorCode
            val errorAllowsRetry = when (errorCode) {
                409 -> true
                406 -> keyHandler != null && keyHandler!!.isRetryAllowed
                else -> false
            }

            fail(sessionModel.exception!!, true, if (errorAllowsRetry) digitalKey else null)
        } else {
            fail(JustinException(400), true)
        }
    }

    /**
     * Handles the process after receiving the JustIN Mobile protocol version sent by the Bluetooth device.
     *
     * @param k the flow context concerning the result of the process
     */
    private fun handleProtocolVersion(k: FlowContext) {
        val services = service.supportedGattServices

        //Ensure that there is only one service
        if (services == null || services.size != 1) {
            k.exception = JustinException(409)
            k.send(BleSessionModel.Event.disconnect)
        } else {
            logger.debug("Handle protocol version. " + "Device version: " + sessionModel.protocolInfo()?.rawVersion)

            //First, reset the protocol state
            resetProtocolState()

            //Now, manage received version
            if (sessionModel.protocolInfo()?.rawVersion.isNullOrEmpty() ||
                !ProtocolValidator.isSupported(sessionModel.protocolInfo()!!.rawVersion)
            ) {
                logger.debug("Error managing received version")
                val exception = JustinException(412)
                k.exception = exception
                logger.warn(exception.message ?: "null")

                k.send(BleSessionModel.Event.disconnect)
                return
            }

            logger.debug("Finished Bluetooth Low Energy initialization")

            // The key is looked up using keyId and keyData from the device's key info. Either
            // value may be null.
            setDigitalKey(
                sessionModel.protocolInfo()?.let {
                    keyRetriever.retrieve(
                        DigitalKeyRetrieveParams(
                            it.keyInfo?.keyId,
                            it.keyInfo?.keyData
                        )
                    )
                }
            )

            // A null key ends the session with 402.
            if (digitalKey == null) {
                logger.debug("Got null digital key")
                k.exception = JustinException(402)
                k.send(BleSessionModel.Event.disconnect)
                return
            }

            setKeyHandler(
                ProtocolValidator.createKeyHandler(
                    sessionModel.protocolInfo()!!.rawVersion,
                    keyStore, service, keyRetriever, connection
                )
            )
            // If no handler exists for this version, the session ends without setting an
            // exception.
            if (keyHandler == null) {
                k.send(BleSessionModel.Event.disconnect)
                return
            }

            // This is the same characteristic that readVersionInfo reads. Its notifications must
            // be enabled before keyHandler.start runs.
            val characteristic = services[0]
                .getCharacteristic(
                    UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
                )

            if (!(service.enableCharacteristicNotification(characteristic, true))) {
                logger.debug("Error enabling notifications")
                k.send(BleSessionModel.Event.disconnect)
                return
            }
            logger.debug("onDeviceReady")
            // Both values are non-null here: digitalKey was checked above and keyHandler was just
            // set.
            keyHandler!!.start(digitalKey!!)
        }
    }
}
