// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.util.messages

import java.util.concurrent.CopyOnWriteArrayList

/** A set of subscriptions to a [MessageBus], dropped together by [disconnect]. */
class MessageBusConnection internal constructor() {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  /**
   * Only stored; the platform calls handlers on publish.
   */
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
  }

  fun disconnect() {
    subscriptions.clear()
  }
}
