// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.util.messages

/** Hands out connections, each holding the handlers subscribed through it. */
class MessageBus {
  fun connect(): MessageBusConnection = MessageBusConnection()
}
