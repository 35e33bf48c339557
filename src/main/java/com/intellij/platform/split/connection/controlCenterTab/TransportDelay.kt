package com.intellij.platform.split.connection.controlCenterTab

import kotlin.time.Duration

/**
 * The one-side share of a round-trip ping delay.
 */
internal fun Duration.toTransportDelay(): Duration = this / 2
