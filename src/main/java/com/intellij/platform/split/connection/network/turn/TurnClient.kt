/*
 * Declares a TURN client as a set of interfaces: the client, its current allocation, and its relay
 * socket's bound channels. Each allocation and channel reports whether it needs a refresh, and the
 * client offers the calls that do the refreshing.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import org.ice4j.TransportAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import com.intellij.platform.split.connection.session.logger as moduleLogger

/** A TURN client handed in by the caller: what [keepAliveLoop] needs to keep its allocation and channels alive. */
internal interface TurnClient {
  /**
   * Atomic so that several threads can check and switch the keep-alive state without a race.
   */
  val isKeepAliveThreadRunning: AtomicBoolean
  val socket: RelaySocket

  /**
   * null means no allocation is active right now.
   */
  fun getActiveAllocationOrNull(): Allocation?

  fun refreshAllocation()

  fun channelBind(channelNumber: Int, peerAddress: TransportAddress)

  interface Allocation {
    val relayedAddress: TransportAddress?
    val lifetime: Lifetime
    // Set when this allocation must be refreshed to stay alive.
    val isRefreshRequired: Boolean
  }

  interface RelaySocket {
    /**
     * Channels keyed by their channel number.
     */
    val peersByChannel: Map<Int, Channel>
  }

  interface Channel {
    val channelNumber: Int
    val peerAddress: InetSocketAddress
    /**
     * Set when this channel binding must be refreshed to stay alive.
     */
    val isRefreshRequired: Boolean
  }

  companion object {
    /**
     * Reads the module logger on every access, so both share one logger.
     */
    val logger: Logger
      get() = moduleLogger
  }
}
