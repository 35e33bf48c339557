/*
 * Holds one client's entry in the registry: the info it was created with, plus a stamp that can be
 * set and cleared. The info bundles connection data and a protocol lifetime.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.session.ConnectionSession
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * What [ClientEntryRegistry] keeps per client. [info] is handed in by whoever makes the entry.
 */
class WireEntry(val info: Info) {
  /**
   * When the entry was stamped (milliseconds since the epoch), or null while it is not.
   */
  var fixedStamp: Long? = null

  interface Info {
    val connection: ConnectionInfo
    val protocol: ProtocolInfo
  }

  interface ConnectionInfo {
    /**
     * Nullable, so the entry may have no session.
     */
    val session: ConnectionSession?
    val name: String
    val displayName: String
    val clientId: ClientId
    /**
     * The number of bytes queued for this connection, which the registry compares with its memory
     * threshold.
     */
    val queuedBytes: Long
  }

  interface ProtocolInfo {
    /**
     * The lifetime of this client's protocol.
     */
    val lifetime: Lifetime
  }
}
