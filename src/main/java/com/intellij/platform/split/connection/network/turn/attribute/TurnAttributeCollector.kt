/*
 * Extracts addresses from STUN messages through ice4j and turns a missing attribute into a
 * TurnError.
 */
package com.intellij.platform.split.connection.network.turn.attribute

import com.intellij.platform.split.connection.network.turn.TurnError
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message

internal object TurnAttributeCollector {
  /** The XOR-MAPPED-ADDRESS of [message], decoded with its transaction id. */
  fun getMappedAddress(message: Message): TransportAddress {
    // The safe cast also rejects an attribute of the wrong type, which throws like a missing one.
    val attribute = message.getAttribute(Attribute.XOR_MAPPED_ADDRESS) as? XorMappedAddressAttribute
                    ?: throw TurnError("no XOR-MAPPED-ADDRESS in the STUN message")
    // The address is XOR-encoded, and decoding needs the message's transaction id.
    return attribute.getAddress(message.transactionID)
  }
}
