/*
 * Tests DigitalKey's parsing of hex tags, its validity rule, writing back to hex, merging with an
 * updated key, and equality regardless of tag order, plus JustinResult's string form. A key is a
 * run of tags, each a tag byte, a length byte and that many data bytes, with 81 holding the
 * 16-byte UID and 82 the secret. The flagged and legacy helpers build the two other kinds of tag
 * so the merge test can state one rule per tag number.
 */
package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DigitalKeyTest {
    private val uid = "8110" + "00112233445566778899AABBCCDDEEFF"
    private val secret = "8204" + "CAFEBABE"

    /** A constructed tag: class ContextSpecific, number [number], access-flag mask, data. */
    private fun flagged(number: Int, mask: Int, data: String) =
        "%02X%02X%02X%s".format(0xA0 or number, data.length / 2 + 1, mask, data)

    /** A primitive (legacy) tag. */
    private fun legacy(number: Int, data: String) = "%02X%02X%s".format(0x80 or number, data.length / 2, data)

    @Test
    fun aKeyWithUidAndSecretParsesIsValidAndWritesBackTheSameHex() {
        // flagged(3, 0x05, "0102") gives A3 03 05 0102: tag 0xA0 or 3, then a length of 4/2 + 1 =
        // 3 that counts the mask byte, then the mask and the data.
        val hex = uid + secret + flagged(3, 0x05, "0102")
        val key = DigitalKey(hex)
        assertTrue(key.isValid())
        assertEquals(hex, key.buildHexData())
    }

    @Test
    fun validityNeedsA16ByteUidAndANonEmptySecret() {
        // 8104 declares a 4-byte UID, which is too short. The second key has no secret tag, and
        // the third has a secret of length zero.
        assertFalse(DigitalKey("810400112233" + secret).isValid())
        assertFalse(DigitalKey(uid).isValid())
        assertFalse(DigitalKey(uid + "8200").isValid())
    }

    @Test
    fun malformedHexThrows402() {
        // 81ZZ has a length byte that is not hex. 8110AABB declares 16 bytes but carries only 2.
        assertEquals(402, assertThrows(JustinException::class.java) { DigitalKey("81ZZ") }.errorCode)
        assertEquals(402, assertThrows(JustinException::class.java) { DigitalKey("8110AABB") }.errorCode)
    }

    @Test
    fun mergeFollowsTheTagRules() {
        // legacy(4, "04") gives 84 01 04: tag 0x80 or 4, a one-byte length, then the data, with no
        // mask byte.
        val current = DigitalKey(
            uid + secret +
                legacy(4, "04") +                 // absent, legacy with no flag list: removed
                flagged(6, 0x02, "06") +          // absent with REMOVE_IF_ABSENT: removed
                flagged(7, 0x04, "07") +          // absent with other flags: kept
                flagged(8, 0x04, "08") +          // present, updated without OVERWRITE_IF_PRESENT: kept
                flagged(9, 0x04, "09") +          // present, updated with OVERWRITE_IF_PRESENT: overwritten
                flagged(11, 0x04, "0B")           // present, updated as a legacy tag with no flag list: overwritten
        )
        // The update has a different UID and carries tags 8, 9, 10 and 11. The merge takes the
        // update's UID and drops tags 4 and 6. It keeps 7 and 8 as they were, takes 9 and 11 from
        // the update in their old places, and appends the new tag 10 at the end.
        val updated = DigitalKey(
            "8110" + "FFEEDDCCBBAA99887766554433221100" + secret +
                flagged(8, 0x04, "88") + flagged(9, 0x01, "99") + legacy(10, "0A") + legacy(11, "BB")
        )
        val merged = current.merge(updated)
        assertEquals(
            "8110FFEEDDCCBBAA99887766554433221100" + secret +
                flagged(7, 0x04, "07") + flagged(8, 0x04, "08") + flagged(9, 0x01, "99") + legacy(11, "BB") +
                legacy(10, "0A"),
            merged.buildHexData()
        )
    }

    @Test
    fun keysWithTheSameTagsInAnyOrderOrNoneHashAlike() {
        // Keys compare by their tags whatever the order, so the set finds the key with UID and
        // secret swapped. The empty string builds a key with no tags and does not throw.
        assertTrue(setOf(DigitalKey(secret + uid), DigitalKey("")).contains(DigitalKey(uid + secret)))
    }

    @Test
    fun resultStringShowsTheGroup() {
        // opResult 0 falls in the ACCEPTED group and 0x10, printed as 16, in REJECTED. The
        // one-argument form leaves auditTrailEvents null.
        assertEquals("JustinResult(opResult=0, group=ACCEPTED, auditTrailEvents=E1)", JustinResult(0, "E1").toString())
        assertEquals("JustinResult(opResult=16, group=REJECTED, auditTrailEvents=null)", JustinResult(0x10).toString())
    }
}
