/*
 * Builds duration properties that are already subscribed to a change handler. Each property is
 * created with a default entry, and onChange is attached on the given lifetime, so the handler
 * stops once that lifetime ends. One variant starts at zero in a chosen unit; the other starts at
 * a setting option's default, written in milliseconds.
 */
package com.intellij.platform.split.connection.controlCenterTab.property

import com.intellij.platform.split.connection.settings.transport.ConnectionSettingOption
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.DurationUnit

internal object ConnectionPropertyFactory {
  /** A duration property that starts at zero [unit]s; [onChange] runs on each change while [lifetime] lasts. */
  fun createDurationProperty(
    lifetime: Lifetime,
    name: String,
    unit: DurationUnit,
    onChange: (ConnectionConfigDurationEntry) -> Unit,
  ): ConnectionConfigDurationProperty {
    // The text "0" in the given unit is the default, so isDefault stays true until the text or the
    // unit changes.
    return ConnectionConfigDurationProperty(name, ConnectionConfigDurationEntry("0", unit)).apply {
      subscribeOnChange(lifetime, onChange)
    }
  }

  /** A duration property that starts at the option's default, in milliseconds; [onChange] runs on each change while [lifetime] lasts. */
  fun createDurationProperty(
    lifetime: Lifetime,
    option: ConnectionSettingOption,
    onChange: (ConnectionConfigDurationEntry) -> Unit,
  ): ConnectionConfigDurationProperty {
    // The option's default is turned into whole milliseconds; for example, 30 seconds becomes
    // ("30000", MILLISECONDS), and a fraction of a millisecond is dropped.
    val default = ConnectionConfigDurationEntry(option.default.inWholeMilliseconds.toString(), DurationUnit.MILLISECONDS)
    // The property takes its name from the option, which ties it to the setting it edits.
    return ConnectionConfigDurationProperty(option.name, default).apply {
      subscribeOnChange(lifetime, onChange)
    }
  }
}
