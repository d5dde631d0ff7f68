package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * One BLE session with a lock: [start] connects to it through the [service], which hands every
 * GATT event to [onIntentReceived]; a subclass builds the state machine that drives the session
 * and its key handler sends the key. The result goes to the service's callback.
 */
abstract class BleSessionBase(
    context: Context,
    protected val service: JustinBleService,
    private val device: BluetoothDeviceWrapper
) {
    private val logger = LoggerFactory.getLogger(BleSessionBase::class.java)
    protected val sessionModel = BleSessionModel()
    protected val connection = BleConnection()

    /** What the key's bytes pass through on their way to the lock: here they go as they are. */
    protected val keyStore = ByteTransformer { it }
    lateinit var keyRetriever: IJustinBleDigitalKeyRetriever
    protected var stateMachine: FlowExecutor? = null
        private set
    protected var digitalKey: DigitalKey? = null
    protected var keyHandler: BleKeyHandler? = null
    private var retriesLeft = RETRIES

    abstract fun onIntentReceived(intent: Intent)

    protected abstract fun buildStateMachine()

    protected abstract fun configureStateMachine()

    /** Builds the state machine and connects to the device; [retriever] gives the key. */
    fun start(retriever: IJustinBleDigitalKeyRetriever) {
        keyRetriever = retriever
        buildStateMachine()
        configureStateMachine()
        service.session = this
        connection.isRunning = true
        service.connectDevice(device)
    }

    protected fun setStateMachine(executor: FlowExecutor) {
        executor.model = sessionModel
        sessionModel.executor = executor
        stateMachine = executor
    }

    internal fun setDigitalKey(key: DigitalKey?) {
        digitalKey = key
    }

    internal fun setKeyHandler(handler: BleKeyHandler?) {
        keyHandler = handler
    }

    /** Forgets the key and key handler of an earlier connection. */
    protected fun resetProtocolState() {
        digitalKey = null
        keyHandler = null
    }

    /**
     * Ends the session's run with [exception], closing the connection when [disconnect]. With a
     * [key], while retries remain, the service connects again and sends it; otherwise the
     * failure is reported.
     */
    protected fun fail(exception: JustinException, disconnect: Boolean, key: DigitalKey? = null) {
        logger.warn("Session failed with ${exception.errorCode}, retries left: $retriesLeft")
        if (disconnect) {
            service.reset()
        }
        if (key != null && retriesLeft > 0) {
            service.sendDigitalKey(key, --retriesLeft, service.callback)
        } else {
            connection.isRunning = false
            service.callback.onFailure(exception)
        }
    }

    private companion object {
        /** Connections tried again after the first, for a key the lock has not answered. */
        const val RETRIES = 2
    }
}
