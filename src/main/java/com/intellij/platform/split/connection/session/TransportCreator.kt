/*
 * Declares a factory that starts one kind of transport and suspends until it connects or gives up.
 */
package com.intellij.platform.split.connection.session

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/**
 * Makes one kind of transport; handed in by the caller of [TransportCreatorRegistry].
 */
internal interface TransportCreator {
  val name: String

  /**
   * Starts a transport on [lifetimeDefinition] and waits until it is connected; null when it could not connect.
   */
  suspend fun startAndAwait(lifetimeDefinition: LifetimeDefinition): ConnectionSession?
}
