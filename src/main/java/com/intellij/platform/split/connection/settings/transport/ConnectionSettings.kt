/*
 * Keeps the connection's duration settings, starting from the companion's defaults. The option
 * accessors return each setting's name with its default, for building widget properties. The
 * setters overwrite the current values, and the shared instance is where they are changed.
 */
package com.intellij.platform.split.connection.settings.transport

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The connection's duration settings, changed from the connection-settings widget.
 */
internal class ConnectionSettings {
  /**
   * All three settings start at their defaults.
   */
  private var connectionIdleTimeout: Duration = CONNECTION_IDLE_TIMEOUT
  private var pingsInterval: Duration = PINGS_INTERVAL
  private var transportLifetimeTerminationDelay: Duration = TRANSPORT_LIFETIME_TERMINATION_DELAY

  /**
   * The option carries the default, not the current value, so widget properties built from it
   * start at the default.
   */
  fun connectionIdleTimeoutOption(): ConnectionSettingOption = ConnectionSettingOption("connection.idle.timeout", CONNECTION_IDLE_TIMEOUT)

  /**
   * Any duration is accepted as it is; no range is checked here.
   */
  fun setConnectionIdleTimeout(duration: Duration) {
    connectionIdleTimeout = duration
  }

  fun pingsIntervalOption(): ConnectionSettingOption = ConnectionSettingOption("pings.interval", PINGS_INTERVAL)

  fun setPingsInterval(duration: Duration) {
    pingsInterval = duration
  }

  fun transportLifetimeTerminationDelayOption(): ConnectionSettingOption =
    ConnectionSettingOption("transport.lifetime.termination.delay", TRANSPORT_LIFETIME_TERMINATION_DELAY)

  fun setTransportLifetimeTerminationDelay(duration: Duration) {
    transportLifetimeTerminationDelay = duration
  }

  companion object {
    /**
     * A single shared instance, created when the companion is initialized.
     */
    val instance: ConnectionSettings = ConnectionSettings()

    /**
     * The defaults: 30 s idle timeout, 5 s ping interval and 10 s termination delay.
     */
    val CONNECTION_IDLE_TIMEOUT: Duration = 30.seconds
    val PINGS_INTERVAL: Duration = 5.seconds
    val TRANSPORT_LIFETIME_TERMINATION_DELAY: Duration = 10.seconds
  }
}
