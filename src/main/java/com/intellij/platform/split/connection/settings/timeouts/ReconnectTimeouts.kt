/*
 * Holds the grace period for a connection's work after its lifetime ends.
 */
package com.intellij.platform.split.connection.settings.timeouts

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Timeouts of a connection's work when its lifetime ends.
 */
object ReconnectTimeouts {
  /**
   * How long the work may run on after its lifetime ends before it is cancelled.
   */
  val timeout: Timeout = Timeout(5.seconds)

  /**
   * Wraps a single duration.
   */
  class Timeout(val value: Duration)
}
