/*
 * Base class for a widget setting that remembers the value it was created with. Subclasses supply
 * reading and writing, and on top of them the base class offers a default check and a reset.
 */
package com.intellij.platform.split.connection.controlCenterTab.property

import org.jetbrains.annotations.ApiStatus

/**
 * A setting shown by the widget, with the value it had when it was made.
 */
@ApiStatus.Internal
abstract class ConnectionConfigProperty<T>(private val default: T) {
  protected abstract fun current(): T

  protected abstract fun applyValue(value: T)

  /**
   * Uses equals on the value, so for a duration entry the text and the unit both count. ("60",
   * SECONDS) is therefore not the default ("1", MINUTES), even though both mean the same length of
   * time.
   */
  val isDefault: Boolean get() = current() == default

  /**
   * Writes the stored default back through applyValue, so subscribers see the reset as an ordinary
   * change.
   */
  fun reset() {
    applyValue(default)
  }
}
