/*
 * Stand-in for a lock's NFC reader (a device): it selects the JustIN service, asks for the key,
 * judges it with the project's key model (it opens only for the uid it was set up with), sends
 * the updated tags it was set up with, if any, then its result, with the key's uid as the
 * audit-trail event. Commands as JustinHceService's comment gives them.
 */
package stubs

import android.nfc.cardemulation.HostApduService
import com.oblevex.justinmobile.obscured.DefaultKeyTags
import com.oblevex.justinmobile.obscured.HexUtils
import com.oblevex.justinmobile.obscured.KeyTagIdentifier
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.model.DigitalKey

class NfcLockReader @JvmOverloads constructor(
    service: HostApduService,
    private val uid: String,
    private val updatedTags: String? = null
) : NfcReader(service) {

    /**
     * One exchange with the phone; the result it sent, or null when the phone gave no key.
     */
    fun unlock(): Int? {
        send(HexUtils.toBytes("00A4040007F04A555354494E"))
        send(HexUtils.toBytes("8010000000"))
        val answer = HexUtils.toHex(answers.last())
        if (!answer.endsWith("9000")) {
            return null
        }
        val key = DigitalKey(answer.dropLast(4))
        val keyUid = key.getKeyTag(KeyTagIdentifier(DefaultKeyTags.uidTagId()))?.hexData
        val result = if (key.isValid() && keyUid.equals(uid, ignoreCase = true)) OpResult.OPENED else OpResult.REFUSED
        updatedTags?.let { send(command(0x30, it)) }
        send(command(0x20, "%02X".format(result) + keyUid.orEmpty()))
        return result
    }

    private fun command(instruction: Int, data: String) =
        HexUtils.toBytes("80%02X0000%02X".format(instruction, data.length / 2) + data)
}
