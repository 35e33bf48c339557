/*
 * Keeps a duration setting as two rd properties, one for the typed text and one for the unit.
 * current() joins them into an entry, and applyValue splits an entry back into them.
 * subscribeOnChange reports the joined entry whenever either part changes.
 */
package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * A duration setting of the widget: its text and its unit, each an editable property.
 */
@ApiStatus.Internal
class ConnectionConfigDurationProperty(val name: String, default: ConnectionConfigDurationEntry) :
  ConnectionConfigProperty<ConnectionConfigDurationEntry>(default) {
  /**
   * The raw text as typed; it is not checked here, so it may not parse as a number.
   */
  val value: IProperty<String> = Property(default.value)
  val unit: IProperty<DurationUnit> = Property(default.unit)

  /** Calls [handler] with the whole entry each time the text or the unit changes, while [lifetime] lasts. */
  fun subscribeOnChange(lifetime: Lifetime, handler: (ConnectionConfigDurationEntry) -> Unit) {
    // Each part has its own subscription, so changing both parts reports twice. For example,
    // applyValue("5", SECONDS) over ("0", MILLISECONDS) may first report ("5", MILLISECONDS) and
    // then ("5", SECONDS).
    value.change.advise(lifetime) { handler(current()) }
    unit.change.advise(lifetime) { handler(current()) }
  }

  /**
   * Builds a new entry from the live values on each call, so it always reflects the latest text
   * and unit.
   */
  override fun current(): ConnectionConfigDurationEntry = ConnectionConfigDurationEntry(value.value, unit.value)

  /**
   * Sets the text before the unit, which fixes the order of the reports described above.
   */
  override fun applyValue(value: ConnectionConfigDurationEntry) {
    this.value.set(value.value)
    unit.set(value.unit)
  }
}
