/*
 * Builds STUN/TURN requests around a freshly generated transaction id and logs each one at debug
 * level.
 */
package com.intellij.platform.split.connection.network.turn.message.request

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.session.logger
import org.ice4j.message.Request
import org.ice4j.stack.TransactionID

internal object TurnRequestCreator {
  /** Builds the request [name] with a new transaction id; `encode(stunStack)` of the result gives its bytes. */
  fun create(name: String, build: (TransactionID) -> Request): Request {
    // Every request gets a new id, so responses can be matched to the request that caused them.
    val transactionId = TransactionID.createNewTransactionID()
    val request = build(transactionId)
    // Setting the same id the builder received keeps the request and anything built from it
    // consistent.
    request.setTransactionID(transactionId.bytes)
    // The lambda form builds the message only when debug logging is on.
    logger.debug { "$name request, transaction $transactionId" }
    return request
  }
}
