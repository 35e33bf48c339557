/*
 * Adapts an ObservableProperty to a Flow of states. Each collection gets its own lifetime, and the
 * advise on that lifetime forwards the current value and every later change. When the collector
 * stops, the lifetime is terminated.
 */
package com.intellij.platform.split.connection.framing

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/**
 * The values of [property]: the current one, then each change, until the collector stops.
 */
class ConnectionUtils(property: ObservableProperty) : Flow<Endpoint> by callbackFlow({
  /**
   * A new definition is made per collection, so two collectors never share a subscription.
   */
  val definition = LifetimeDefinition()
  /**
   * trySend does not suspend inside the callback; with the unlimited buffer below, values are kept
   * rather than dropped while the collector is slow.
   */
  property.advise(definition.lifetime) { trySend(it) }
  /**
   * Ending the lifetime removes the advise, so the property stops calling into a flow that is
   * gone.
   */
  awaitClose { definition.terminate() }
}).buffer(Channel.UNLIMITED)
