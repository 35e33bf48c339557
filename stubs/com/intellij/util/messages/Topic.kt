// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.util.messages

/** A channel of a [MessageBus]; its messages are calls of [listenerClass]'s methods. */
class Topic<L : Any>(val listenerClass: Class<L>) {
  override fun toString(): String = listenerClass.simpleName
}
