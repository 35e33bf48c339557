/*
 * Holds the widget's saved values, each as a number with a unit. The two ping delays start at zero
 * milliseconds, and the three connection settings start at the defaults in ConnectionSettings,
 * converted to milliseconds.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.platform.split.connection.settings.transport.ConnectionSettings
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * The widget's saved settings. A new state holds no ping delays and the connection settings' defaults.
 */
@ApiStatus.Internal
class ConnectionConfigurationWidgetState {
  /**
   * Zero milliseconds, so no direct ping delay is added.
   */
  val delayPingDirect: ConnectionConfigDurationStateProperty = ConnectionConfigDurationStateProperty()
  /**
   * Zero milliseconds, so no ping delay is added on the UI side.
   */
  val delayPingUi: ConnectionConfigDurationStateProperty = ConnectionConfigDurationStateProperty()
  /**
   * 30 seconds is stored as 30000 MILLISECONDS.
   */
  val connectionIdleTimeout: ConnectionConfigDurationStateProperty =
    ConnectionConfigDurationStateProperty(ConnectionSettings.CONNECTION_IDLE_TIMEOUT.inWholeMilliseconds, DurationUnit.MILLISECONDS)
  /**
   * 5 seconds is stored as 5000 MILLISECONDS.
   */
  val pingsInterval: ConnectionConfigDurationStateProperty =
    ConnectionConfigDurationStateProperty(ConnectionSettings.PINGS_INTERVAL.inWholeMilliseconds, DurationUnit.MILLISECONDS)
  /**
   * 10 seconds is stored as 10000 MILLISECONDS.
   */
  val transportLifetimeTerminationDelay: ConnectionConfigDurationStateProperty =
    ConnectionConfigDurationStateProperty(ConnectionSettings.TRANSPORT_LIFETIME_TERMINATION_DELAY.inWholeMilliseconds, DurationUnit.MILLISECONDS)
}
