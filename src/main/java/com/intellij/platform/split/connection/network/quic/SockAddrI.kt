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
    val port = address.port
    when (val inetAddress = address.address) {
      is Inet4Address -> {
        memory = Memory(SOCKADDR_IN_SIZE.toLong())
        memory.clear()
        memory.setShort(0, AF_INET)
        memory.setByte(2, (port shr 8).toByte())
        memory.setByte(3, port.toByte())
        memory.write(4, inetAddress.address, 0, 4)
      }
      is Inet6Address -> {
        memory = Memory(SOCKADDR_IN6_SIZE.toLong())
        memory.clear()
        memory.setShort(0, AF_INET6)
        memory.setByte(2, (port shr 8).toByte())
        memory.setByte(3, port.toByte())
        memory.write(8, inetAddress.address, 0, 16)
        memory.setInt(24, inetAddress.scopeId)
      }
      else -> throw IllegalArgumentException("not a resolved IP address: $address")
    }
  }

  /** The native `struct sockaddr *`. */
  val quicheSockAddr: Pointer
    get() = memory

  /** The `socklen_t` length of the native address. */
  val nativeSize: Int
    get() = memory.size().toInt()

  fun size(): Int = nativeSize

  private companion object {
    const val AF_INET: Short = 2
    const val AF_INET6: Short = 10
    const val SOCKADDR_IN_SIZE = 16
    const val SOCKADDR_IN6_SIZE = 28
  }
}
