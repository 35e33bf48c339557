// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.util.messages

import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the connections whose handlers are subscribed to its topics. */
class MessageBus {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

  internal fun remove(connection: MessageBusConnection) {
    connections.remove(connection)
  }
}
