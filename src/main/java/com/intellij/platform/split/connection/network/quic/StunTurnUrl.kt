/*
 * Holds a parsed STUN or TURN server URL, with a fallback port for URLs that give none.
 */
package com.intellij.platform.split.connection.network.quic

/** A STUN or TURN server URL (RFC 7064, RFC 7065): its scheme, host and optional port. */
internal data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  /** The port, or the default STUN/TURN port. */
  val portNotNull: Int
    get() = port ?: DEFAULT_PORT

  /**
   * The plain and secure variants of each scheme.
   */
  enum class Protocol { STUN, STUNS, TURN, TURNS }

  private companion object {
    /**
     * The port used when the URL gives none; for example, a TURN host without a port resolves to
     * 3478.
     */
    const val DEFAULT_PORT = 3478
  }
}
