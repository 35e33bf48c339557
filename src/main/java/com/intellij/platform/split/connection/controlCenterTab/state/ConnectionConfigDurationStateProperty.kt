package com.intellij.platform.split.connection.controlCenterTab.state

import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * A duration setting as the widget's state keeps it.
 */
@ApiStatus.Internal
class ConnectionConfigDurationStateProperty(var value: Long = 0L, var unit: DurationUnit = DurationUnit.MILLISECONDS)
