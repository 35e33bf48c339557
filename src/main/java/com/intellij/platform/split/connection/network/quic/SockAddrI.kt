/*
 * Builds a native socket address from an InetSocketAddress for quiche calls. The extension
 * property creates a new SockAddrI on each access. The constructor lays the address out in zeroed
 * JNA memory, and the getters expose the pointer and its length.
 */
package com.intellij.platform.split.connection.network.quic

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress

/** The native `sockaddr` of [InetSocketAddress.quicheSockAddr] (Linux layout). */
internal val InetSocketAddress.quicheSockAddr: SockAddrI
  get() = SockAddrI(this)

/**
 * A native `sockaddr_in` or `sockaddr_in6` in JNA memory: the family in host byte order,
 * the port, the flow info and the address in network byte order, the IPv6 scope id in host byte order.
 */
internal class SockAddrI(address: InetSocketAddress) {
  private val memory: Memory

  init {
    val inetAddress = address.address
    // Only resolved IPv4 and IPv6 addresses are accepted; anything else throws
    // IllegalArgumentException.
    val family = when (inetAddress) {
      is Inet4Address -> AF_INET
      is Inet6Address -> AF_INET6
      else -> throw IllegalArgumentException("not a resolved IP address: $address")
    }
    // The buffer is 16 bytes for sockaddr_in or 28 bytes for sockaddr_in6, so nativeSize follows
    // the family.
    memory = Memory(if (family == AF_INET) SOCKADDR_IN_SIZE.toLong() else SOCKADDR_IN6_SIZE.toLong())
    // Zeroing leaves the IPv6 flow info and the IPv4 padding at zero.
    memory.clear()
    // JNA writes the short in native order, which the family field expects.
    memory.setShort(0, family)
    // The port is written high byte first; for example, 443 becomes 0x01 then 0xBB, which is
    // network order.
    memory.setByte(2, (address.port shr 8).toByte())
    memory.setByte(3, address.port.toByte())
    if (inetAddress is Inet6Address) {
      // The IPv6 address starts at offset 8, after the family (2 bytes), the port (2 bytes) and
      // the flow info (4 bytes).
      memory.write(8, inetAddress.address, 0, 16)
      // The scope id follows the 16 address bytes, at offset 24.
      memory.setInt(24, inetAddress.scopeId)
    }
    else {
      // The IPv4 address starts right after the family and port, at offset 4.
      memory.write(4, inetAddress.address, 0, 4)
    }
  }

  /** The native `struct sockaddr *`. */
  val quicheSockAddr: Pointer
    get() = memory

  /** The `socklen_t` length of the native address. */
  val nativeSize: Int
    get() = memory.size().toInt()

  private companion object {
    // These are the Linux values of AF_INET and AF_INET6.
    const val AF_INET: Short = 2
    const val AF_INET6: Short = 10
    const val SOCKADDR_IN_SIZE = 16
    const val SOCKADDR_IN6_SIZE = 28
  }
}
