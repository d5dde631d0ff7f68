package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.KeyTag
import com.oblevex.justinmobile.obscured.KeyTagSet
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * This class represents the digital key, i.e., where all the information needed
 * to unlock the locks are stored.
 *
 */
open class DigitalKey
/**
 * Builds a digital key from its hex string.
 *
 * @param hexData the hex string
 * @throws JustinException if the hex string cannot be parsed
 */
@Throws(JustinException::class)
constructor(hexData: String) : KeyTagSet(hexData) {

    /**
     * Automatically merge existing [DigitalKey] (this instance) with an updated one received from
     * the backend. This method applies the following criteria when merging the key tags:
     *
     * - If the key tag is not present in the `updatedDigitalKey`, but it's present in the current
     * `DigitalKey` and it's a legacy key tag, has no flag list or a flag list which includes
     * [KeyTag.AccessFlag.REMOVE_IF_ABSENT], remove it from the current `DigitalKey`.
     * - If the key tag is present in both objects:
     *      - If the flag list for the tag includes [KeyTag.AccessFlag.OVERWRITE_IF_PRESENT] or the tag is a legacy key, the
     *        tag from the `updatedDigitalKey` will overwrite the existing one. Otherwise, the current tag will be kept.
     * - If the key tag is present in the `updatedDigitalKey` and the tag is not present in the
     * current `DigitalKey`, the associated key tag will be added to the final result.
     *
     * Note that this method relies on the key identifiers of the key tags. If a new key is received
     * with a different key identifier but pointing to the same lock, both keys will be present in
     * the updated `DigitalKey`. In this case, it's up to the client application to decide which
     * one is to be used.
     */
    @Synchronized
    fun merge(updatedDigitalKey: DigitalKey): DigitalKey {
        // A null flag list makes the comparison with -1 true, so tags without flags count as
        // REMOVE_IF_ABSENT.
        tagSet.removeAll { identifierValue ->
            val keyTagFromCurrentKey = getKeyTag(identifierValue)

            updatedDigitalKey.getKeyTag(identifierValue) == null &&
                    (
                            // Leagacy key tag, no flag list or previous flag list includes REMOVE_IF_ABSENT
                            keyTagFromCurrentKey == null || keyTagFromCurrentKey.isLegacyFlag || keyTagFromCurrentKey.flagList?.lastIndexOf(KeyTag.AccessFlag.REMOVE_IF_ABSENT) != -1
                            )
        }

        // Sync flags
        tagSet.forEach { tagId ->
            val existingKeyTag = getKeyTag(tagId)
            // Assumes the current tag exists. An updated tag with no flag list (a legacy tag)
            // overwrites it, as a missing flag list counts as allowing removal above.
            updatedDigitalKey.getKeyTag(tagId)?.also { updatedKeyTag ->
                if (existingKeyTag!!.isLegacyFlag ||
                    updatedKeyTag.flagList?.lastIndexOf(KeyTag.AccessFlag.OVERWRITE_IF_PRESENT) != -1
                ) {
                    keyTags[updatedKeyTag.identifierValue] = updatedKeyTag
                }
            }
        }

        // Add possible new key tags to the current DigitalKey
        updatedDigitalKey.tagSet.forEach { tagId ->
            if (!containsKeyTag(tagId)) {
                // The non-null assertion holds because tagId comes from the updated key's own tag
                // set.
                updatedDigitalKey.getKeyTag(tagId)!!.also { updatedKeyTag ->
                    keyTags[updatedKeyTag.identifierValue] = updatedKeyTag
                }
            }
        }

        // This instance is changed in place and returned; only this key is locked, not
        // updatedDigitalKey.
        return this
    }
}
