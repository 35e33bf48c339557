/*
 * Declares the host's storage of client wires. A caller finds an entry by client id, goes from its
 * connection to its wire, reads the wire's connected flag and state, and reaches its client proxy,
 * whose delay control adjusts the added delay. findClientProxy offers a shortcut to the proxy.
 */
package com.intellij.platform.split.connection.transport.wire.storage

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.channel.Adjustable
import com.intellij.platform.split.connection.transport.WireConnectionState
import com.jetbrains.rd.util.reactive.IPropertyView
import org.jetbrains.annotations.ApiStatus

/**
 * The clients' wires, as the host keeps them. Handed in by the host; nothing here makes one.
 */
@ApiStatus.Internal
interface WireStorage {
  /**
   * null when the client has no entry.
   */
  fun findEntry(clientId: ClientId): Entry?
  fun allEntries(): Collection<Entry>
  /**
   * null when the client has no proxy.
   */
  fun findClientProxy(clientId: ClientId): ClientProxy?

  interface Entry {
    fun connection(): Connection
  }

  interface Connection {
    fun wire(): Wire
  }

  interface Wire {
    /**
     * A read-only view, so observers cannot change it.
     */
    val connected: IPropertyView<Boolean>

    fun state(): IPropertyView<WireConnectionState>
    /**
     * Nullable, so the wire may have no proxy.
     */
    fun clientProxy(): ClientProxy?
  }

  interface ClientProxy {
    /**
     * The handle through which this client's added delay is set.
     */
    fun delayControl(): Adjustable
  }
}
