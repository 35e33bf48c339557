// Stand-in for the host IDE's rd library: only the members this module calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

/** Fires each value to the handlers whose lifetime is alive; a handler is removed when its lifetime ends. */
class Signal<T> : ISource<T> {
  private class Subscription<T>(val lifetime: Lifetime, val handler: (T) -> Unit)

  private val subscriptions = CopyOnWriteArrayList<Subscription<T>>()

  fun fire(value: T) {
    for (subscription in subscriptions) {
      if (subscription.lifetime.isAlive) subscription.handler(value)
    }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val subscription = Subscription(lifetime, handler)
    if (lifetime.onTerminationIfAlive { subscriptions.remove(subscription) }) {
      subscriptions.add(subscription)
    }
  }
}
