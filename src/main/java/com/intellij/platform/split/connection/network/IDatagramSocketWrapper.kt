/*
 * Declares a datagram socket that routes received datagrams by sender. Handlers are registered on
 * a lifetime, either for one address or for every other sender, and sending takes an explicit
 * target address.
 */
package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/**
 * A datagram socket handed in by the caller: sends datagrams and hands the received ones
 * to the handlers advised for their sender's address, or to the handlers of the remaining packets.
 */
interface IDatagramSocketWrapper {
  /**
   * Nullable, so it may be absent, and callers must handle null.
   */
  val localAddress: InetSocketAddress?

  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /**
   * Receives the sender address along with the bytes, because these datagrams come from addresses
   * that have no handler of their own.
   */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)

  fun send(bytes: ByteArray, address: InetSocketAddress)
}
