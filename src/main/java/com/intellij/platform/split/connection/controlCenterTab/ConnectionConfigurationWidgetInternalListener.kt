/*
 * Declares the listener for switching the connection-settings widget on or off. It is reached
 * through the companion's TOPIC, so subscribers and publishers share one topic object.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.messages.Topic
import org.jetbrains.annotations.ApiStatus

/**
 * Told when the widget is switched on or off; published on [TOPIC] of the application message bus.
 */
@ApiStatus.Internal
interface ConnectionConfigurationWidgetInternalListener {
  /**
   * true means the widget was switched on, and false means it was switched off.
   */
  fun onStateChanged(state: Boolean)

  companion object {
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}
