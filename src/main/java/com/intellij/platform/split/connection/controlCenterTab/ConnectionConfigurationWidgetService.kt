/*
 * Holds a single flag that says whether the widget's delays are applied.
 */
package com.intellij.platform.split.connection.controlCenterTab

import org.jetbrains.annotations.ApiStatus

/**
 * Application service that remembers whether the connection-settings widget applies its delays.
 */
@ApiStatus.Internal
class ConnectionConfigurationWidgetService {
  /**
   * Starts as false, so the delays are not applied until the flag is set.
   */
  var isEnabled: Boolean = false
}
