// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Delivers each call on a topic's publisher to every handler subscribed to that topic, on the caller's thread. */
class MessageBus {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { publisher, method, args ->
      when {
        method.declaringClass == Any::class.java -> when (method.name) {
          "equals" -> publisher === args?.get(0)
          "hashCode" -> System.identityHashCode(publisher)
          else -> "publisher of $topic"
        }
        else -> {
          for (connection in connections) {
            for ((subscribedTopic, handler) in connection.subscriptions) {
              if (subscribedTopic !== topic) continue
              try {
                method.invoke(handler, *(args ?: emptyArray()))
              }
              catch (e: InvocationTargetException) {
                throw e.targetException
              }
            }
          }
          null
        }
      }
    }
    return topic.listenerClass.cast(proxy)
  }

  internal fun remove(connection: MessageBusConnection) {
    connections.remove(connection)
  }
}
