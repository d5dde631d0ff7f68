/*
 * Stand-in for an NFC reader (a device): it talks to a host-APDU service through the Messenger
 * that Android's NFC service uses, sending commands and a deactivation, and keeps every answer.
 * Robolectric's main looper carries the messages to the service.
 */
package stubs

import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.IMessenger
import android.os.Message
import android.os.Messenger
import org.robolectric.shadows.ShadowLooper

open class NfcReader(service: HostApduService) {
    @JvmField val answers = mutableListOf<ByteArray>()
    private val serviceMessenger = Messenger(service.onBind(Intent(HostApduService.SERVICE_INTERFACE)))
    /** Takes the service's messages as a binder in another process would, without queueing them. */
    private val replyTo = Messenger(object : IMessenger.Stub() {
        override fun send(msg: Message) {
            if (msg.what == HostApduService.MSG_RESPONSE_APDU) {
                msg.data.getByteArray(HostApduService.KEY_DATA)?.let { answers.add(it) }
            }
        }
    })

    /** Sends one command and lets the service answer what it answers at once. */
    fun send(apdu: ByteArray) {
        val msg = Message.obtain(null, HostApduService.MSG_COMMAND_APDU)
        msg.data = Bundle().apply { putByteArray(HostApduService.KEY_DATA, apdu) }
        msg.replyTo = replyTo
        serviceMessenger.send(msg)
        deliver()
    }

    /** The reader goes away (link loss) or deselects the service. */
    fun deactivate(reason: Int) {
        serviceMessenger.send(Message.obtain(null, HostApduService.MSG_DEACTIVATED, reason, 0))
        deliver()
    }

    /** Hands on the messages that are waiting, such as an answer sent later by the service. */
    fun deliver() = ShadowLooper.idleMainLooper()
}
